/*
 * Hosts a two-page pager of OrderFragment lists under a pair of header tabs, with cash at index 0
 * and credit at index 1. Tapping a tab restyles the tabs and moves the pager. Swiping the pager
 * restyles the tabs through onPageSelected, so the tabs and the pager stay in step. The activity
 * runs full screen, and its context is wrapped by LocaleManager before any resources are read.
 */
package com.norsaria.jo3aan_delivery.main.statistics

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.norsaria.jo3aan_delivery.R
import com.norsaria.jo3aan_delivery.util.LocaleManager
import com.norsaria.jo3aan_delivery.util.PagerAdapter
import com.norsaria.jo3aan_delivery.util.animateStart

class StatisticsActivity : AppCompatActivity() {

    private var fragments: MutableList<Fragment> = ArrayList()

    override fun attachBaseContext(newBase: Context?){
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_statistics)

        initViews()
    }

    private fun initViews()
    {
        // The pager needs its adapter before the tab listeners can move it.
        initPager()

        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
            animateStart(this)
        }
         findViewById<LinearLayout>(R.id.cash).setOnClickListener {
            changeStyle("cash")

            // When this changes the page, onPageSelected applies the same style again, which has
            // no further effect.
            findViewById<ViewPager>(R.id.pager).currentItem = 0
        }
         findViewById<LinearLayout>(R.id.credit).setOnClickListener {
            changeStyle("credit")

            findViewById<ViewPager>(R.id.pager).currentItem = 1
        }
    }
    private fun initPager()
    {

        // The order sets the indices: cash must be 0 and credit 1 to match the tab handlers and
        // onPageSelected.
        fragments.add(OrderFragment("cash"))
        fragments.add(OrderFragment("credit"))

        findViewById<ViewPager>(R.id.pager).adapter = PagerAdapter(supportFragmentManager,fragments)
        findViewById<ViewPager>(R.id.pager).currentItem = 0
        findViewById<ViewPager>(R.id.pager).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}

            override fun onPageSelected(i: Int) {
                // Only pages 0 and 1 exist; any other index leaves the tabs unchanged.
                if(i==0)changeStyle("cash")
                if(i==1)changeStyle("credit")
            }

            override fun onPageScrollStateChanged(i: Int) {}
        })
    }

    /**
     * The selected tab gets accent text and an accent view, while the other gets white text and a
     * light gray view. An unknown type changes nothing.
     */
    private fun changeStyle(type:String)
    {
        when(type){
            "cash"->{
                findViewById<TextView>(R.id.cashText).setTextColor(resources.getColor(R.color.colorAccent))
                findViewById<View>(R.id.cashView).setBackgroundColor(resources.getColor(R.color.colorAccent))

                findViewById<TextView>(R.id.creditText).setTextColor(resources.getColor(android.R.color.white))
                findViewById<View>(R.id.creditView).setBackgroundColor(resources.getColor(R.color.colorLiteGray))
            }
            "credit"->{
                findViewById<TextView>(R.id.cashText).setTextColor(resources.getColor(android.R.color.white))
                findViewById<View>(R.id.cashView).setBackgroundColor(resources.getColor(R.color.colorLiteGray))

                findViewById<TextView>(R.id.creditText).setTextColor(resources.getColor(R.color.colorAccent))
                findViewById<View>(R.id.creditView).setBackgroundColor(resources.getColor(R.color.colorAccent))
            }
        }
    }

    override fun onBackPressed() {
        // Runs the default back handling, then animateStart, as the back button does.
        super.onBackPressed()
        animateStart(this)
    }
}
