/*
 * Shows the stored user's notifications in a full-screen list. onCreate restores the user from
 * Hawk and fires one request, run on an IO thread and handled on the main thread. A success reply
 * supplies the list. Known session errors clear the stored login and open LoginActivity. Other
 * errors or failures show a toast. Unless logging out, the back button and RecyclerView are wired
 * only after the reply arrives.
 */
package com.norsaria.jo3aan_delivery.main.notifications

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.norsaria.jo3aan_delivery.R
import com.norsaria.jo3aan_delivery.accounts.LoginActivity
import com.norsaria.jo3aan_delivery.accounts.model.LoginResult
import com.norsaria.jo3aan_delivery.api.ApiService
import com.norsaria.jo3aan_delivery.main.notifications.modal.NotificationsModal
import com.norsaria.jo3aan_delivery.util.LocaleManager
import com.norsaria.jo3aan_delivery.util.animateStart
import com.norsaria.jo3aan_delivery.util.dissmisLoading
import com.norsaria.jo3aan_delivery.util.showToast
import com.norsaria.jo3an.api.base.BaseApi
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_notifications.*

class NotificationsActivity : AppCompatActivity() {
    private var user: LoginResult.Data.User? = null
    // Starts as an empty list, so any failed reply still gets a list with no rows.
    private var data: List<NotificationsModal.Data.Notification>? = ArrayList()
    // Kept here so both callbacks and onDestroy can dispose of the subscription.
    private var disposable: Disposable? = null

    // Applies LocaleManager's locale to the base context before resources are read.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_notifications)


        // Must run before getData, because the request URL uses user?.id.
        user = Gson().fromJson(Hawk.get<String>("User", ""), LoginResult.Data.User::class.java)

        getData()
    }

    @SuppressLint("CheckResult")
    private fun getData() {
        // The user's id goes in the to_user_id query parameter. Callbacks run on the main thread,
        // so they can touch views directly.
        disposable = ApiService.Factory.create().getNotifications("${BaseApi.address("https://api.backend.example/api/")}notifications?to_user_id="+user?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe(
                { modal ->

                    if (modal.message.equals("success", true)) {
                        // This replaces the initial list and may be null if the reply has no data.
                        data = modal.data?.notifications
                        // The back button and list are wired once a response or error arrives; the
                        // list is empty unless the response succeeded.
                        initViews()
                    }
                    else {

                        // Session-related errors send the user back to login
                        if (modal.errors?.global.equals("this_account_does_not_exist")){
                            logout()
                        }

                        else if (modal.errors?.global.equals("user_not_defined")){
                            logout()
                        }

                        else if (modal.errors?.global.equals("token_invalid")){
                            logout()
                        }
                        else if (modal.errors?.global.equals("token_expired")){
                            logout()
                        }
                        else if (modal.errors?.global.equals("token_not_provided")){
                            logout()
                        }
                        else{
                            // Any other global error, null included, reaches here, because a null
                            // String's equals returns false.
                            showToast(this, resources.getString(R.string.someError))
                            initViews()
                        }
                    }

                    // Runs after every branch, logout included, and ends the subscription once the
                    // single reply is handled.
                    dissmisLoading(this)
                    disposable?.dispose()

                },
                {

                    // Any error from the request chain lands here, leaving data as the initial
                    // empty list.
                    dissmisLoading(this)
                    disposable?.dispose()

                    showToast(this, resources.getString(R.string.noInternet))
                    initViews()
                }
            )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a request still pending if the screen closes before the reply.
        disposable?.dispose()
    }

    private fun logout() {
        Hawk.put("Token", null)
        Hawk.put("User", null)
        Hawk.put("Branch", null)

        val intent = Intent(this, LoginActivity::class.java)
        // Finishing first removes this screen from the back stack, so back from login cannot
        // return here.
        finish()
        startActivity(intent)
    }

    // Each call sets the listener again and builds a new adapter.
    private fun initViews() {
        back.setOnClickListener {
            finish()
            animateStart(this)
        }

        initRecycler()
    }

    // Uses a LinearLayoutManager, which lays rows out vertically by default.
    private fun initRecycler() {
        val adapter =
            NotificationsAdapter(
                data,
                this
            )
        val layoutManager = LinearLayoutManager(applicationContext)
        recycler.layoutManager = layoutManager
        recycler.itemAnimator = DefaultItemAnimator()
        recycler.adapter = adapter
    }

    // Adds the same transition as the on-screen back button after the default back handling.
    override fun onBackPressed() {
        super.onBackPressed()
        animateStart(this)
    }
}
