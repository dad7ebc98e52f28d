/*
 * Shows a contact form and posts its five fields through ApiService once each of them is
 * non-empty. attachBaseContext wraps the context with LocaleManager. onCreate makes the window
 * fullscreen, inflates the layout and wires the submit and back buttons. sendData stops at the
 * first empty field and shows a toast. Otherwise it shows a loading indicator, runs the request on
 * an IO thread and handles the reply on the main thread. Both callbacks dismiss the indicator and
 * dispose the subscription, and a "success" reply clears every field.
 */
package com.norsaria.jo3aan_delivery.main.connectUs

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.norsaria.jo3aan_delivery.R
import com.norsaria.jo3aan_delivery.api.ApiService
import com.norsaria.jo3aan_delivery.util.LocaleManager
import com.norsaria.jo3aan_delivery.util.ToastableType
import com.norsaria.jo3aan_delivery.util.animateStart
import com.norsaria.jo3aan_delivery.util.dissmisLoading
import com.norsaria.jo3aan_delivery.util.hideKeyboard
import com.norsaria.jo3aan_delivery.util.showLoading
import com.norsaria.jo3aan_delivery.util.showToast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_connect_us.*

class ConnectUsActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {

        // This runs before onCreate, so the layout and the toast strings resolve against the
        // context returned by LocaleManager.setLocale.
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fullscreen flag is set before the layout is inflated.
        this.window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_connect_us)

        initViews()

    }

    // Clear focus and hide the keyboard when touching outside the focused field
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                // The bounds are in screen coordinates, so they are compared with rawX/rawY rather
                // than view-relative x/y. For example, a tap at raw y 900 on a field spanning y
                // 200–300 clears focus.
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    v.clearFocus()
                    hideKeyboard(this)
                }
            }
        }
        // The event is always passed on, so the tapped view still receives it after focus is
        // cleared.
        return super.dispatchTouchEvent(ev)
    }



    private fun initViews() {

        submit.setOnClickListener {
            sendData()
        }
                back.setOnClickListener {
            // Leaves the form without sending, and any typed text is discarded.
            finish()
            animateStart(this)
        }

    }

    private fun sendData() {
        // The subscription is held in a variable so the callbacks below can dispose of it after
        // they are built.
        var disposable: Disposable? = null

        // Fields are checked in the order name, phone, email, subject, message. Only the first
        // empty one is reported. Because each value is trimmed, a field holding only spaces counts
        // as empty.
        val name = name_text.text.toString().trim()
        if (name.isEmpty() ) {
            var message = resources.getString(R.string.name_is_required)
            showToast(this, message)
            return
        }
        val phone = phone_text.text.toString().trim()

        if (phone.isEmpty()) {
            var message = resources.getString(R.string.phone_is_required)
            showToast(this, message)
            return
        }
        val email = email_text.text.toString().trim()
        if (email.isEmpty()) {
            var message = resources.getString(R.string.email_is_required)
            showToast(this, message)
            return
        }
        val subject = subject_text.text.toString().trim()
        if (subject.isEmpty()) {
            var message = resources.getString(R.string.subject_is_required)
            showToast(this, message)
            return
        }
        val message = message_text.text.toString().trim()
        if (message.isEmpty()) {
            var message = resources.getString(R.string.message_is_required)
            showToast(this, message)
            return
        }
        // Every path after this point must reach dissmisLoading, which both callbacks below call.
        showLoading(this)
        // The values are read from the views again instead of reusing the validated locals. The
        // API takes email before phone, unlike the order of the checks above.
        disposable = ApiService.create().connectUs(
                name_text.text.toString().trim(),
                email_text.text.toString().trim(),
                phone_text.text.toString().trim(),
                subject_text.text.toString().trim(),
                message_text.text.toString().trim()
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe({

                    // The comparison ignores case, so "Success" or "SUCCESS" also clears the form.
                    if (it.message.equals("success",true)) {
                        showToast(this,resources.getString(R.string.message_send_successful),ToastableType.Success)
                        name_text.setText("")
                        phone_text.setText("")
                        email_text.setText("")
                        subject_text.setText("")
                        message_text.setText("")
                    }  else {
                        // If errors or global is null, this nullable equals returns false, so the
                        // reply falls through to the generic no-internet toast.
                        if (it.errors?.global.equals("validation_error")) {
                            showToast(this, resources.getString(R.string.validation_error))
                        } else {
                            showToast(this, resources.getString(R.string.noInternet))
                        }
                    }

                    dissmisLoading(this)
                    // The variable is normally set once subscribe returns; if the callback ran
                    // before that, it would still be null and the safe call skips dispose.
                    disposable?.dispose()

                }, {
                    // Any error raised by the request, whether from the network or from parsing,
                    // gets the same no-internet message.
                    showToast(this, resources.getString(R.string.noInternet))
                    dissmisLoading(this)
                    disposable?.dispose()

                })

    }


}
