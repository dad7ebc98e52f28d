/*
 * Full-screen screen that fetches one content page by id and shows its title and HTML body. The
 * base context is wrapped by LocaleManager before anything loads. onCreate reads the "PageId"
 * extra and passes it to getData. getData runs the request on the IO scheduler and handles the
 * reply on the main thread. The single disposable field is shared by the request callbacks and
 * onDestroy, which both dispose it.
 */
package com.norsaria.jo3aan_delivery.main.pager

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.norsaria.jo3aan_delivery.R
import com.norsaria.jo3aan_delivery.api.ApiService
import com.norsaria.jo3aan_delivery.util.LocaleManager
import com.norsaria.jo3aan_delivery.util.animateStart
import com.norsaria.jo3aan_delivery.util.dissmisLoading
import com.norsaria.jo3aan_delivery.util.hideKeyboard
import com.norsaria.jo3aan_delivery.util.showLoading
import com.norsaria.jo3aan_delivery.util.showToast
import com.norsaria.jo3an.api.base.BaseApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_pager.*

class PagerActivity: AppCompatActivity() {

    // Subscription of the latest page request; replaced on each getData call.
    private var disposable: Disposable? = null

    override fun attachBaseContext(newBase: Context) {
        // Applied here, before resources are read, so strings and layouts follow the chosen
        // locale.
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_pager)
        // A missing "PageId" extra requests the path without an id.
        val id = intent.getStringExtra("PageId")
        getData(id ?: "")
        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
                animateStart(this@PagerActivity)
            }
        })
    }

    fun getData(pageId: String) {
        hideKeyboard(this@PagerActivity)
        showLoading()
        // The URL is the base returned by BaseApi.address plus "contents/show/" plus the id, so id
        // "5" ends in "contents/show/5".
        disposable = ApiService.Factory.create().getPage("${BaseApi.address("https://content.backend.example/api/")}contents/show/$pageId")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe ({ response ->
                if (disposable != null)
                    // The reply has arrived, so the subscription is released; the rest of this
                    // callback still runs.
                    disposable!!.dispose()
                // Only the message "success" renders the page; any other value, including null,
                // shows the generic error toast.
                if (response.message.equals("success")){
                    titleName.text = response.data?.content?.title
                    // Wraps the body in right-to-left, justified HTML with no base URL.
                    pageContent.loadDataWithBaseURL(null, "<head><style type=\"text/css\">body {\n" +
                            "    text-align: justify;\n" +
                            "}\n" +
                            "</style>\n" +
                            "</head><body style=\"direction: rtl; text-align: justify;text-justify: inter-word;\">" + response.data?.content?.body + "</body>\n" +
                            "</html>", "text/html", "utf-8", null)
                }
                else{
                    showToast(this@PagerActivity.resources.getString(R.string.someError))
                }
                // Loading is dismissed on both the success and error branches.
                dissmisLoading(this@PagerActivity)
            },{e ->
                if (disposable != null)
                    disposable!!.dispose()
                dissmisLoading(this@PagerActivity)
                // Every request failure shows the no-internet message, whatever its cause.
                showToast(this@PagerActivity.resources.getString(R.string.noInternet))
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a request still in flight so its callbacks cannot touch destroyed views.
        disposable?.dispose()
    }
}
