/*
 * Runs the login screen. The button reads the phone, password and country code, and when neither
 * phone nor password is empty it builds a LoginModel whose phone is "(code) number". It then calls
 * ApiService login on an IO thread and handles the result on the main thread. A "success" reply
 * stores the bearer token, user and branch JSON in Hawk, clears the task and opens MainActivity,
 * while other replies map error codes to toasts and a failed request shows a no-internet toast.
 * The loading indicator is dismissed in both outcomes, the subscription is disposed in onDestroy,
 * and touches outside a focused EditText clear its focus and hide the keyboard.
 */
package com.norsaria.jo3aan_delivery.accounts

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.norsaria.jo3aan_delivery.R
import com.norsaria.jo3aan_delivery.accounts.model.LoginModel
import com.norsaria.jo3aan_delivery.api.ApiService
import com.norsaria.jo3aan_delivery.main.MainActivity
import com.norsaria.jo3aan_delivery.util.LocaleManager
import com.norsaria.jo3aan_delivery.util.ToastableType
import com.norsaria.jo3aan_delivery.util.animateStart
import com.norsaria.jo3aan_delivery.util.dissmisLoading
import com.norsaria.jo3aan_delivery.util.hideKeyboard
import com.norsaria.jo3aan_delivery.util.loadFont
import com.norsaria.jo3aan_delivery.util.setStatusBarColor
import com.norsaria.jo3aan_delivery.util.showLoading
import com.norsaria.jo3aan_delivery.util.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class LoginActivity : AppCompatActivity() {

    /**
     * Wraps the base context with LocaleManager before the activity is built, so its resources use
     * the selected locale.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
    /**
     * Holds the latest login subscription so that onDestroy can dispose it.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The full-screen flag is set before the layout is inflated.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_login)
        setStatusBarColor(R.color.colorPrimary)
        initViews()
    }

    /**
     * Acts on ACTION_DOWN before normal dispatch, and the event is still passed on afterwards in
     * every case.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                // Raw coordinates are screen-based, matching the global rect. For example, a tap
                // at y 900 on a field spanning y 300 to 400 clears its focus.
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    v.clearFocus()
                    hideKeyboard()
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }


    private fun initViews() {
        // Lang defaults to "en", so the font path becomes "font-en/effra_std_rg.ttf" when nothing
        // is stored.
        val lang = Hawk.get("Lang","en")
        findViewById<TextInputLayout>(R.id.passwordInput).loadFont("font-$lang/effra_std_rg.ttf")
        findViewById<Button>(R.id.login).setOnClickListener({
            val phoneNumber = findViewById<TextInputEditText>(R.id.phone).text.toString()
            val password = findViewById<TextInputEditText>(R.id.password).text.toString()
            if (phoneNumber.isNotEmpty() && password.isNotEmpty()) {
                // The country code field is not checked, so code 962 with phone 791234567 gives
                // "(962) 791234567" and an empty code gives "() 791234567".
                login(LoginModel("(" +findViewById<EditText>(R.id.countryCode).text +") "+phoneNumber, password))
            } else
                showToast(resources.getString(R.string.allFieldsAreRequired), ToastableType.Warning)
        })
    }

    private fun login(model: LoginModel) {
        hideKeyboard()
        showLoading()
        // A new ApiService is created for each login, and distinctUntilChanged drops a response
        // equal to the one just emitted.
        disposable = ApiService.Factory.create().login(model)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged()
            .subscribe(Consumer {
                // Only the exact message "success" counts as a login, and any other reply goes to
                // the error mapping.
                if (it.message.equals("success")) {
                    // The token is saved with a "bearer " prefix, so a token abc becomes "bearer
                    // abc".
                    Hawk.put("Token","bearer "+it.data?.user?.token)
                    Hawk.put("User",Gson().toJson(it.data?.user))
                    Hawk.put("Branch",Gson().toJson(it.data?.branch))
                    // finishAffinity closes this activity and those below it in the task before
                    // MainActivity starts, so Back does not return to login.
                    finishAffinity()
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    animateStart()
                } else {
                    // Error codes are checked on phone_number first and then on global. Only
                    // account_is_not_valid_for_this_app is recognised on global, and any unmatched
                    // code shows the generic error.
                    if (it.errors?.phone_number=="account_does_not_exist"){
                        showToast(
                            resources.getString(R.string.account_does_not_exist))
                    }else if (it.errors?.phone_number=="password_is_not_correct"){
                        showToast(
                            resources.getString(R.string.password_is_not_correct))
                    }else if(it.errors?.phone_number=="account_pending_verification"){
                        showToast(
                            resources.getString(R.string.account_pending_verification))
                    }else if (it.errors?.phone_number=="account_pending_approval"){
                        showToast(
                            resources.getString(R.string.account_pending_approval))
                    }else if (it.errors?.phone_number=="account_is_not_valid_for_this_app"){
                        showToast(
                            resources.getString(R.string.account_is_not_valid_for_this_app))
                    }else if(it.errors?.global=="account_is_not_valid_for_this_app") {
                        showToast(
                            resources.getString(R.string.account_is_not_valid_for_this_app))
                    }else{
                        showToast(
                            resources.getString(R.string.someError))
                    }
                }
                // Loading is dismissed after either branch of a received reply.
                dissmisLoading()
            }, Consumer {
                // Every failed request reaches this consumer and is shown as a no-internet toast,
                // whatever the cause.
                dissmisLoading()
                showToast(resources.getString(R.string.noInternet))
            })
    }


    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops a pending reply from reaching this destroyed activity.
        disposable?.dispose()
    }

}
