package com.norsaria.jo3aan_delivery.splash

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.norsaria.jo3aan_delivery.accounts.LoginActivity
import com.norsaria.jo3aan_delivery.main.MainActivity
import com.norsaria.jo3aan_delivery.util.LocaleManager
import com.norsaria.jo3aan_delivery.util.LocationUtil
import com.norsaria.jo3aan_delivery.util.animateStart
import com.norsaria.jo3aan_delivery.util.openActivity
import com.orhanobut.hawk.Hawk

/**
 * The launcher: asks for the location permission that the map and LocationService need, then
 * opens the login screen when no driver is stored, else the main screen. Refused, it opens nothing
 * and closes, so the next start asks again.
 */
class SplashActivity : AppCompatActivity() {

    /**
     * The chosen language is applied before any resource of this screen is read.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Already granted: no dialog, and the next screen opens at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LocationUtil.LocationCode)
        else
            openNext()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LocationUtil.LocationCode)
            // An empty result, as when the request is interrupted, counts as refused.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) openNext() else finish()
    }

    private fun openNext() {
        // A null or blank "User" means no driver is logged in.
        if (Hawk.get<String>("User").isNullOrBlank()) openActivity<LoginActivity>() else openActivity<MainActivity>()
        // The transition applies to the activity just started, so it must follow startActivity.
        animateStart()
        finish()
    }
}
