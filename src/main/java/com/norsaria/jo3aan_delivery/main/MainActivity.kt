/*
 * Runs the delivery driver's main screen: a map of order markers, a slide-in dashboard menu, a
 * side drawer, and the network calls that load orders, start a trip and mark orders delivered.
 * Once the map is ready, onMapReady calls getTripData. If that call finds trip orders, it starts
 * LocationService and draws markers; otherwise it falls back to getCurrentData, which merges
 * current orders into tripOrderList and shows the order panel. startTrip reloads trip data on
 * success, and DeleverOrder swaps in the delivered order, redraws the markers and reloads current
 * orders. Session values (user, branch, token, trip start time, last location) live in Hawk and
 * are read across these calls, and any of five token or account errors ends in logout.
 */
package com.norsaria.jo3aan_delivery.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.os.bundleOf
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.mcxiaoke.koi.ext.asString
import com.norsaria.jo3aan_delivery.LocationService
import com.norsaria.jo3aan_delivery.R
import com.norsaria.jo3aan_delivery.accounts.LoginActivity
import com.norsaria.jo3aan_delivery.accounts.model.LoginResult
import com.norsaria.jo3aan_delivery.api.ApiService
import com.norsaria.jo3aan_delivery.api.Socket
import com.norsaria.jo3aan_delivery.api.base.MainReplay
import com.norsaria.jo3aan_delivery.main.modal.OrderList
import com.norsaria.jo3aan_delivery.main.notifications.MessageEvent
import com.norsaria.jo3aan_delivery.main.notifications.NotificationsActivity
import com.norsaria.jo3aan_delivery.main.notifications.modal.SendNotificationModel
import com.norsaria.jo3aan_delivery.main.pager.PagerActivity
import com.norsaria.jo3aan_delivery.main.profile.ProfileActivity
import com.norsaria.jo3aan_delivery.main.statistics.StatisticsActivity
import com.norsaria.jo3aan_delivery.splash.SplashActivity
import com.norsaria.jo3aan_delivery.util.LocaleManager
import com.norsaria.jo3aan_delivery.util.LocationUtil
import com.norsaria.jo3aan_delivery.util.animateStart
import com.norsaria.jo3aan_delivery.util.dissmisLoading
import com.norsaria.jo3aan_delivery.util.hideKeyboard
import com.norsaria.jo3aan_delivery.util.isServiceRunning
import com.norsaria.jo3aan_delivery.util.loadImage
import com.norsaria.jo3aan_delivery.util.openActivity
import com.norsaria.jo3aan_delivery.util.openActivityWithParam
import com.norsaria.jo3aan_delivery.util.showLoading
import com.norsaria.jo3aan_delivery.util.showToast
import com.norsaria.jo3aan_delivery.util.startCall
import com.norsaria.jo3an.api.base.BaseApi
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The network callbacks share two lists: tripOrderList for orders on the trip being driven and
 * currentOrderList for assigned orders not yet started. Most callbacks replace them with new
 * OrderList objects, but DeleverOrderConsumer removes entries in place.
 */
class MainActivity : BasedActivity(), OnMapReadyCallback {
    /**
     * Held only by getTripData, whose two callbacks dispose it once the response or error arrives;
     * the other requests keep their subscriptions in local variables.
     */
    private var disposable: Disposable? = null
    var mMap: GoogleMap? = null
    /**
     * Filled by initTripMarker and InitTripMarkerAction. DeleverOrderConsumer clears it together
     * with the map, and getCurrentData removes its markers when no orders remain.
     */
    var mMarker: MutableList<Marker> = mutableListOf()
    /**
     * Orders of the running trip. initTripMarker draws its markers and onMessageEvent checks
     * whether it is empty; getTripData, DeleverOrder and getCurrentData replace it.
     */
    var tripOrderList: OrderList? = null
    /**
     * Set by getCurrentData when the server returns current orders; the callCustomer listener
     * dials the first order's customer from it.
     */
    private var currentOrderList: OrderList? = null
    private var user: LoginResult.Data.User? = null
    var branch: LoginResult.Data.Branch? = null
    /**
     * Header text that closeMenu writes back into titleText. getCurrentData sets it to the
     * no-order string, and GetCurrentDataConsumer then replaces it with the order count.
     */
    var title = ""
    /**
     * getCurrentData keeps any marker whose snippet equals this marker's string form when it
     * removes markers.
     */
    private var mMyMarker: Marker? = null
    /**
     * True while the dashboard is open; menuIcon clicks read it to choose between opening and
     * closing.
     */
    private var toggleShowDashboard = false
    /**
     * The base context is wrapped by LocaleManager before anything inflates, so every resource
     * this activity loads resolves in the stored language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    /**
     * The fullscreen flags are set before setContentView, so the first layout pass already runs
     * without the status bar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_main)
        initViews()
        // Set after initViews, so it is in place before any closeMenu call writes it back into the
        // header.
        title = resources.getString(R.string.youDontHaveOrder)
        // The default "" stands for no stored token; in that case nothing is sent.
        if (Hawk.get("FCMTOKEN", "").isNullOrEmpty().not()) {
            sendNotification(Hawk.get("FCMTOKEN", ""))
        }
    }

    /**
     * Rotates the image about its centre (0.5 relative on both axes). The menu icon sits at 45
     * degrees while the dashboard is hidden and turns back to 0 degrees when it opens.
     */
    private fun animate(image: ImageView, fromDegrees: Double, toDegrees: Double, durationMillis: Long) {
        val rotate = RotateAnimation(
                fromDegrees.toFloat(),
                toDegrees.toFloat(),
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
        )

        rotate.duration = durationMillis
        // Keep the final rotation after the animation ends
        rotate.fillAfter = true
        // fillAfter only takes effect when fill is enabled; without both flags the icon would snap
        // back to its starting angle once the 500 ms ran out.
        rotate.isFillEnabled = true
        // Start the animation
        image.startAnimation(rotate)
    }

    /**
     * Resets all five drawer entries to a white background with black text. Each drawer click
     * calls this first, so only the entry just tapped ends up highlighted.
     */
    internal fun clearBg() {
        aboutApp.background = resources.getDrawable(android.R.color.white)
        aboutAppText.setTextColor(resources.getColor(android.R.color.black))
        privacyPolicy.background = resources.getDrawable(android.R.color.white)
        privacyPolicyText.setTextColor(resources.getColor(android.R.color.black))
        contactUs.background = resources.getDrawable(android.R.color.white)
        contactUsText.setTextColor(resources.getColor(android.R.color.black))
        language.background = resources.getDrawable(android.R.color.white)
        languageText.setTextColor(resources.getColor(android.R.color.black))
        logout.background = resources.getDrawable(android.R.color.white)
        logoutText.setTextColor(resources.getColor(android.R.color.black))
    }

    /**
     * User and branch are stored in Hawk as JSON strings and parsed here. Every later read goes
     * through safe calls, so a missing profile leaves blank fields rather than stopping the
     * screen.
     */
    private fun initViews() {
        user = Gson().fromJson(Hawk.get("User", ""), LoginResult.Data.User::class.java)
        branch = Gson().fromJson(Hawk.get("Branch", ""), LoginResult.Data.Branch::class.java)
        imageNav.loadImage(user?.image, R.drawable.splash)
        branchNameNav.text = user?.name
        // An unrated user shows zero stars.
        ratingNav.rating = user?.rating?.toFloat() ?: 0.0f
        showMenu.setOnClickListener {
            drawer_layout.openDrawer(Gravity.START)
        }
        aboutApp.setOnClickListener {
            clearBg()
            aboutApp.background = resources.getDrawable(R.drawable.rounded_accent)
            aboutAppText.setTextColor(resources.getColor(android.R.color.white))
            // PagerActivity receives the page to show as a string in the bundle.
            openActivityWithParam<PagerActivity>(bundleOf("PageId" to "2"))
        }
        privacyPolicy.setOnClickListener {
            clearBg()
            privacyPolicy.background = resources.getDrawable(R.drawable.rounded_accent)
            privacyPolicyText.setTextColor(resources.getColor(android.R.color.white))
            openActivityWithParam<PagerActivity>(bundleOf("PageId" to "3"))
        }
        contactUs.setOnClickListener {
            clearBg()
            contactUs.background = resources.getDrawable(R.drawable.rounded_accent)
            contactUsText.setTextColor(resources.getColor(android.R.color.white))
            val intent = Intent(Intent.ACTION_DIAL)
            // ACTION_DIAL only fills in the dialer, so no call permission is needed; the user
            // still places the call.
            intent.data = Uri.parse("tel:+905550000000")
            startActivity(intent)
            // The dashboard closes only if it was fully shown, so this also works when the drawer
            // is opened over a closed dashboard.
            if (checkEnableDashboard()) {
                closeMenu()
            }
        }
        language.setOnClickListener {
            clearBg()
            language.background = resources.getDrawable(R.drawable.rounded_accent)
            languageText.setTextColor(resources.getColor(android.R.color.white))
            // The drawer closes before the language dialog opens, so the dialog's reveal animation
            // is not hidden behind it.
            drawer_layout.closeDrawers()
            changeLanguage()
        }
        // Logout goes through a separate listener that is handed this activity.
        logout.setOnClickListener(LogoutClickListener(this))
        initMap()
        showMenu.setOnClickListener {
            drawer_layout.openDrawer(Gravity.START)
        }
        // The start state is a 45-degree icon and a GONE dashboard; the toggle below relies on
        // both matching toggleShowDashboard being false.
        animate(menuIcon, 0.0, 45.0, 500L)
        dashboard.visibility = View.GONE
        // The first tap turns the icon back to 0 degrees, puts the menu title in the header and
        // fades the dashboard in; the next tap calls closeMenu.
        menuIcon.setOnClickListener {
            if (toggleShowDashboard) {
                closeMenu()
            } else {
                toggleShowDashboard = true
                animate(menuIcon, 45.0, 0.0, 500L)
                titleText.text = resources.getString(R.string.menu)
                dashboard.visibility = View.VISIBLE
                // checkEnableDashboard only reports true once this fade reaches alpha 1, so
                // dashboard buttons ignore taps while it is still fading in.
                dashboard.animate().alpha(1f).setDuration(600L).start()
                emotion.visibility = View.INVISIBLE
            }
        }
        // The home entry only closes the dashboard, because this screen already is home.
        homeScreen.setOnClickListener {
            if (checkEnableDashboard()) {
                closeMenu()
            }
        }
        statistics.setOnClickListener {
            if (checkEnableDashboard()) {
                closeMenu()
                // closeMenu runs before the new screen opens, so the header shows the order title
                // again when the user comes back.
                openActivity<StatisticsActivity>()
                this.animateStart()
            }
        }
        profile.setOnClickListener {
            if (checkEnableDashboard()) {
                closeMenu()
                openActivity<ProfileActivity>()
                this.animateStart()
            }
        }
        notifications.setOnClickListener {
            if (checkEnableDashboard()) {
                closeMenu()
                openActivity<NotificationsActivity>()
                this.animateStart()
            }
        }
        call.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            // The number is built from the branch parsed in initViews.
            intent.data = Uri.parse("tel:" + branch?.phone_number)
            startActivity(intent)
            if (checkEnableDashboard()) {
                closeMenu()
            }
        }

        close.setOnClickListener {
            closeOrder()
        }
        callCustomer.setOnClickListener {
            closeOrder()
        }
        // Dials the first current order's customer. With no current orders, it shows the
        // no-permission toast and closes the order panel instead.
        callCustomer.setOnClickListener {
            // orderList is non-null only when currentOrderList holds at least one order; the !! is
            // reached only after orders was checked for null earlier in the same && chain.
            val orderList = if (currentOrderList != null && currentOrderList?.data != null && currentOrderList?.data?.orders != null && currentOrderList?.data?.orders?.size!! > 0) {
                currentOrderList
            } else {
                null
            }
            if (orderList == null || orderList.data?.orders.isNullOrEmpty()) {
                showToast(resources.getString(R.string.you_do_not_have_permission_to_do_this))
                closeOrder()
            } else {
                val intent = Intent(Intent.ACTION_DIAL)
                // The fixed prefix is put in front of the customer number as stored; getOrNull(0)
                // cannot miss here because the branch above guarantees one order.
                intent.data = Uri.parse("tel:+9" + orderList.data?.orders?.getOrNull(0)?.customer?.phone_number)
                startActivity(intent)
            }
        }
    }

    /**
     * Shows a dialog with three radio buttons and pre-checks the active language. Picking a
     * different one saves "Lang" in Hawk, sets the new locale and restarts the app from
     * SplashActivity; picking the active one does nothing.
     */
    private fun changeLanguage() {
        val builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_change_language, null)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        alertDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        var currentLanguage = LocaleManager.getLanguage(this)
        // An empty stored language is treated as English, so the English button is checked.
        if (currentLanguage == "") {
            currentLanguage = "en"
        }
        dialogView.findViewById<RadioButton>(R.id.arabic).apply {
            // Any code other than "ar" and "en" checks the Turkish button; for example "fr" would
            // show Turkish as selected.
            when (currentLanguage) {
                "ar" -> {
                    isChecked = true
                    setTextColor(resources.getColor(R.color.colorPrimaryDark))
                }
                "en" -> {
                    dialogView.findViewById<RadioButton>(R.id.english).isChecked = true
                    dialogView.findViewById<RadioButton>(R.id.english).setTextColor(resources.getColor(R.color.colorPrimaryDark))
                }
                else -> {
                    dialogView.findViewById<RadioButton>(R.id.turkey).isChecked = true
                    dialogView.findViewById<RadioButton>(R.id.turkey).setTextColor(resources.getColor(R.color.colorPrimaryDark))
                }
            }
            setOnClickListener {
                if (LocaleManager.getLanguage(this@MainActivity) != "ar") {
                    // The closing reveal starts, but restartApp runs at once without waiting for
                    // it to finish.
                    revealShow(dialogView, false, alertDialog)
                    Hawk.put("Lang", "ar")
                    restartApp(LocaleManager.setNewLocale(this@MainActivity, "ar"))
                }
            }
        }
        dialogView.findViewById<RadioButton>(R.id.english).setOnClickListener {
            if (LocaleManager.getLanguage(this@MainActivity) != "en") {
                revealShow(dialogView, false, alertDialog)
                Hawk.put("Lang", "en")
                restartApp(LocaleManager.setNewLocale(this@MainActivity, "en"))
            }
        }
        dialogView.findViewById<RadioButton>(R.id.turkey).setOnClickListener {
            if (LocaleManager.getLanguage(this@MainActivity) != "tr") {
                revealShow(dialogView, false, alertDialog)
                Hawk.put("Lang", "tr")
                restartApp(LocaleManager.setNewLocale(this@MainActivity, "tr"))
            }
        }
        // The dialog's view only has a size once it is shown, so the opening reveal waits for the
        // show callback.
        alertDialog?.setOnShowListener {
            revealShow(dialogView, true, null)
        }
        // Back is consumed so the dialog closes through the reveal animation instead of vanishing.
        alertDialog?.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(dialogView, false, alertDialog)
                true
            } else
                false
        }
        alertDialog.show()
    }

    /**
     * CLEAR_TASK with NEW_TASK empties the whole task, so every screen is rebuilt and
     * attachBaseContext applies the new locale. A null context starts nothing.
     */
    private fun restartApp(context: Context?) {
        val i = Intent(context, SplashActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context?.startActivity(i)
    }

    internal fun logout() {
        // Tracking stops and the socket it opened closes (its handlers detached first, so it does not
        // reconnect) before the session is cleared: nothing more is sent for a driver who has left.
        stopService(Intent(this, LocationService::class.java))
        Socket.mSocket?.off()
        Socket.mSocket?.disconnect()
        Socket.mSocket = null
        // The three session keys are overwritten with null, so the next launch has no stored user,
        // branch or token.
        Hawk.put("Token", null)
        Hawk.put("User", null)
        Hawk.put("Branch", null)
        // This screen finishes first, so pressing back in LoginActivity cannot return to it.
        this.finish()
        openActivity<LoginActivity>()
    }

    /**
     * Asks for the driver's CURRENT_TRIP orders. A non-empty result becomes tripOrderList, makes
     * sure tracking runs and draws the markers. A successful but empty result falls through to
     * getCurrentData, so an idle driver sees assigned orders instead.
     */
    private fun getTripData() {
        hideKeyboard()
        showLoading()
        val api = ApiService.Factory.create()
        disposable = api.getOrders("${BaseApi.address("https://api.example/api/")}orders?driver_id=${user?.id}&filter=CURRENT_TRIP")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(
                        { data ->
                            if (data.message.equals("success", ignoreCase = true)) {
                                if ((data.data?.orders?.size ?: 0) > 0) {
                                    tripOrderList = data
                                    // Tracking starts only if it is not already running. From API
                                    // 26 on, a service started from the app must be a foreground
                                    // service, hence the two start calls.
                                    if (!isServiceRunning(LocationService::class.java)) {
                                        if (Build.VERSION.SDK_INT < 26) {
                                            startService(Intent(this@MainActivity, LocationService::class.java))
                                        } else {
                                            startForegroundService(Intent(this, LocationService::class.java))
                                        }
                                    }
                                    initTripMarker()
                                } else {
                                    getCurrentData()
                                }
                            } else {
                                // The five token or account errors each sign the driver out; any
                                // other error shows the connection toast.
                                when {
                                    data.errors?.global.equals("this_account_does_not_exist") -> { logout() }
                                    data.errors?.global.equals("user_not_defined") -> { logout() }
                                    data.errors?.global.equals("token_invalid") -> { logout() }
                                    data.errors?.global.equals("token_expired") -> { logout() }
                                    data.errors?.global.equals("token_not_provided") -> { logout() }
                                    else -> {
                                        showToast(resources.getString(R.string.noInternet))
                                    }
                                }
                            }
                            // Loading is dismissed and the subscription disposed after either
                            // outcome.
                            dissmisLoading()
                            disposable?.dispose()
                        },
                        {
                            dissmisLoading()
                            disposable?.dispose()
                            showToast(resources.getString(R.string.noInternet))
                        }
                )
    }

    /**
     * Drawing waits 100 ms on the main thread. Each order gets a shop marker and a customer
     * marker, and the camera moves to zoom 12 over the mean of the driver position and all
     * customer positions. For example, a driver at (10, 20) with customers at (12, 22) and (14,
     * 24) centres on (12, 22). Shop positions are not part of that mean.
     */
    internal fun initTripMarker() {
        Handler().postDelayed({
            try {
                // A stored 0.0 means no location fix yet; the first order's branch is used
                // instead, or 0.0 when there is no order.
                val centerLat: Double = if (Hawk.get("Lat", 0.0) != 0.0) {
                    Hawk.get("Lat")
                } else {
                    tripOrderList?.data?.orders?.getOrNull(0)?.branch?.latitude?.toDouble() ?: 0.0
                }
                val centerLong: Double = if (Hawk.get("Long", 0.0) != 0.0) {
                    Hawk.get("Long")
                } else {
                    tripOrderList?.data?.orders?.getOrNull(0)?.branch?.longitude?.toDouble() ?: 0.0
                }
                // The list starts with the centre point, so computeCentroid never gets an empty
                // list from here.
                val points = mutableListOf(LatLng(centerLat, centerLong))
                tripOrderList?.data?.orders?.forEach { order ->
                    val shopPosition = LatLng(order.branch.latitude.toDouble(), order.branch.longitude.toDouble())
                    // An order without an address throws here. The catch below logs it, and later
                    // orders in the loop get no markers.
                    val customerPosition = LatLng(order.address!!.latitude.toDouble(), order.address.longitude.toDouble())
                    mMap?.addMarker(MarkerOptions().position(shopPosition).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_shop)))?.let { mMarker.add(it) }
                    mMap?.addMarker(MarkerOptions().position(customerPosition).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_place)))?.let { mMarker.add(it) }
                    points.add(customerPosition)
                }
                // The markers already added stay on the map even if the camera call fails.
                val center = computeCentroid(points)
                mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(center.latitude, center.longitude), 12.0f))
            } catch (e: Exception) {
                Log.d("Error", e.message)
            }
            // The customer markers, the order panel on their click, and the trip title.
            InitTripMarkerRunnable(this).run()
        }, 100)
    }

    /**
     * Marks one trip order DELIVERED, but only once five minutes have passed since the trip
     * started. On success, the server's copy of the order takes its place in tripOrderList.
     * DeleverOrderConsumer then removes it and redraws the map, and the current orders reload 100
     * ms later.
     */
    fun DeleverOrder(id: String, paymentMethod: String, marker: Marker) {
        hideKeyboard()
        showLoading()
        try {
            // The pattern must match the one used to store "start_trip" here and in startTrip; a
            // mismatch makes parse throw, which the catch at the end turns into a toast.
            val formatter = SimpleDateFormat("yyyyy.MM.dd HH:mm:ss")
            val calendar = Calendar.getInstance()
            // "0" means no trip start was recorded, so the five-minute wait starts now.
            if (Hawk.get("start_trip", "0") == "0") {
                Hawk.put("start_trip", Calendar.getInstance().time.asString("yyyyy.MM.dd HH:mm:ss"))
            }
            calendar.time = formatter.parse(Hawk.get("start_trip"))
            // An order can only be delivered five minutes after the trip started
            calendar.add(Calendar.MINUTE, 5)
            // A trip started at 10:00:00 gives a limit of 10:05:00: delivering at 10:03 returns
            // with the not-enough-time toast, while delivering at 10:05:00 or later goes ahead.
            if (Calendar.getInstance().time < calendar.time) {
                dissmisLoading()
                showToast(resources.getString(R.string.not_enough_time))
                return
            }
            // Declared before the assignment so both callbacks can dispose the subscription they
            // belong to.
            var pDisposable: Disposable? = null
            pDisposable = ApiService.Factory.create()
                    .changeStatus(id, "DELIVERED", paymentMethod, "")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .distinctUntilChanged()
                    .subscribe({ data ->
                        if (data.message.equals("success", ignoreCase = true)) {
                            // The position is found by comparing ids as strings; -1 (order not in
                            // the trip) leaves tripOrderList unchanged.
                            tripOrderList?.data?.orders?.indexOfFirst { it.id.toString() == id }?.also {
                                if (it != -1) {
                                    // With more than one order, only the delivered entry is
                                    // swapped. For example, delivering B in [A, B, C] gives [A,
                                    // B', C], with B' taken from the server's first returned order
                                    // at index 1.
                                    if (tripOrderList?.data?.orders?.size ?: 0 > 1) {
                                        val oldOrder = tripOrderList?.data?.orders?.getOrNull(it)
                                        val newOrder = data.data?.orders?.getOrNull(0)
                                        if (oldOrder != null) {
                                            if (newOrder != null) {
                                                val newData = OrderList.Data(meta = data.data?.meta, list = data.data?.list, orders = tripOrderList?.data?.orders?.toMutableList()?.also { list ->
                                                    list.remove(oldOrder)
                                                    list.add(it, newOrder)
                                                })
                                                // The message and errors of this rebuilt list stay
                                                // empty; only its data is read later.
                                                tripOrderList = OrderList("", null, newData)
                                            }
                                        }
                                    } else {
                                        // With at most one order, the trip list becomes the
                                        // server's returned orders.
                                        tripOrderList = OrderList("", null, OrderList.Data(meta = data.data?.meta, list = data.data?.list, orders = data.data?.orders))
                                    }
                                }
                            }
                            // The same response is handed to the consumer, which removes the
                            // order, redraws the map and may stop tracking.
                            DeleverOrderConsumer(id).accept(data)
                            showToast(resources.getString(R.string.status_has_been_changed))
                            // The current orders reload 100 ms later, after this callback has
                            // finished.
                            Handler().postDelayed({
                                getCurrentData()
                            }, 100)
                        } else {
                            // The three order-specific errors have their own messages; the five
                            // token or account errors sign the driver out.
                            when {
                                data.errors?.global.equals("this_account_does_not_exist") -> { logout() }
                                data.errors?.global.equals("user_not_defined") -> { logout() }
                                data.errors?.global.equals("token_invalid") -> { logout() }
                                data.errors?.global.equals("token_expired") -> { logout() }
                                data.errors?.global.equals("token_not_provided") -> { logout() }
                                data.errors?.global.equals("order_not_found") -> {
                                    showToast(resources.getString(R.string.order_not_found))
                                }
                                data.errors?.global.equals("you_do_not_have_permission_to_do_this") -> {
                                    showToast(resources.getString(R.string.you_do_not_have_permission_to_do_this))
                                }
                                data.errors?.global.equals("you_can_not_change_status_from_x_to_changed")
                                        || data.errors?.global.equals("invalid_status") -> {
                                    showToast(resources.getString(R.string.you_can_not_change_status_from_x_to_changed))
                                }
                                else -> {
                                    showToast(resources.getString(R.string.noInternet))
                                }
                            }
                        }
                        // Both callbacks dismiss loading and dispose the subscription, whatever
                        // the result.
                        dissmisLoading()
                        pDisposable?.dispose()
                    },
                            {
                                dissmisLoading()
                                pDisposable?.dispose()
                                showToast(resources.getString(R.string.noInternet))
                            }
                    )
        } catch (e: Throwable) {
            dissmisLoading()
            showToast(e.stackTrace.toString())
        }
    }

    /**
     * Returns the arithmetic mean of the latitudes and longitudes. For example, (10, 20), (12, 22)
     * and (14, 24) give (12, 22). An empty list would divide 0.0 by 0.0 and give NaN in both
     * coordinates.
     */
    internal fun computeCentroid(points: List<LatLng>): LatLng {
        val n = points.size
        var latitude = 0.0
        var longitude = 0.0
        points.forEach {
            latitude += it.latitude
            longitude += it.longitude
        }
        n.toDouble().also {
            latitude /= it
            longitude /= it
        }
        return LatLng(latitude, longitude)
    }

    /**
     * Fetches CURRENT_ORDERS and merges them into tripOrderList. It opens the order panel when
     * orders exist, then either starts tracking and redraws the markers or clears them and shows
     * the no-order title. GetCurrentDataConsumer finishes with the header count and the start
     * button.
     */
    internal fun getCurrentData() {
        hideKeyboard()
        showLoading()
        var cDisposable: Disposable? = null
        cDisposable = ApiService.Factory.create()
                .getOrders("${BaseApi.address("https://api.example/api/")}orders?driver_id=${user?.id}&filter=CURRENT_ORDERS")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(
                        { data ->
                            if (data.message.equals("success", ignoreCase = true)) {
                                // Any current orders replace currentOrderList and fade the order
                                // panel and its overlay in over 600 ms.
                                if ((data.data?.orders?.size ?: 0) > 0) {
                                    currentOrderList = data
                                    closeOrder()
                                    findViewById<ImageView>(R.id.transparent).visibility = View.VISIBLE
                                    findViewById<LinearLayout>(R.id.orderDetails).visibility = View.VISIBLE
                                    findViewById<LinearLayout>(R.id.orderDetails).animate().alpha(1f).setDuration(600).start()
                                    findViewById<ImageView>(R.id.transparent).animate().alpha(1f).setDuration(600).start()
                                }
                                // Trip orders that appear again in the response and are not
                                // DELIVERED are removed. Each removal overwrites newData with the
                                // fresh entries sharing that id, so after the loop newData holds
                                // those of the last match. For example, trip [A, B(DELIVERED)]
                                // with response [A', C] removes A, sets newData to [A'] and leaves
                                // [B], which gives [A', B].
                                val listInit = tripOrderList?.data?.orders?.toMutableList()?.let { list ->
                                    var newData: List<OrderList.Data.Order>? = null
                                    list.removeAll {
                                        if (data.data?.orders?.any { order -> order.id == it.id } == true && it.status != "DELIVERED") {
                                            newData = data.data?.orders?.filter { order -> order.id == it.id }
                                        }
                                        (data.data?.orders?.any { order -> order.id == it.id } == true && it.status != "DELIVERED")
                                    }
                                    val curData = data.data
                                    val orders = newData?.toMutableList()
                                    if (orders != null) {
                                        orders.addAll(list)
                                        val dataList = OrderList.Data(meta = curData?.meta, list = curData?.list, orders = orders)
                                        // The list is wrapped in OrderList and read straight back
                                        // out as a mutable copy, so listInit can still be added to
                                        // below.
                                        OrderList("", null, dataList).data?.orders?.toMutableList()
                                    } else {
                                        list
                                    }
                                }
                                // Response orders missing from the merged list are appended.
                                // Continuing the example, C is added, which gives [A', B, C].
                                if (data.data?.orders?.filter {
                                            listInit?.any { list ->
                                                list?.id == it.id
                                            } == false
                                        }?.isNotEmpty() == true) {
                                    val listFilter = data.data?.orders?.filter {
                                        listInit?.any { list ->
                                            list?.id == it.id
                                        } == false
                                    }?.toMutableList()
                                    listInit?.addAll(listFilter ?: mutableListOf())
                                }
                                // currentOrderList is also replaced when the response has more
                                // orders than the held list, for example 3 against 2, and the
                                // panel opens again.
                                if ((currentOrderList?.data?.orders?.size ?: 0) < (data.data?.orders?.size ?: 0)) {
                                    currentOrderList = data
                                    closeOrder()
                                    findViewById<ImageView>(R.id.transparent).visibility = View.VISIBLE
                                    findViewById<LinearLayout>(R.id.orderDetails).visibility = View.VISIBLE
                                    findViewById<LinearLayout>(R.id.orderDetails).animate().alpha(1f).setDuration(600).start()
                                    findViewById<ImageView>(R.id.transparent).animate().alpha(1f).setDuration(600).start()
                                }
                                // The merged list becomes the trip list, with meta and list left
                                // null.
                                tripOrderList = OrderList("", null, OrderList.Data(orders = listInit, list = null, meta = null))
                                // Remaining orders keep tracking running and get redrawn markers;
                                // with none, the markers are removed and the no-order title is
                                // shown.
                                if ((tripOrderList?.data?.orders?.size ?: 0) > 0) {
                                    if (!isServiceRunning(LocationService::class.java)) {
                                        if (Build.VERSION.SDK_INT < 26) {
                                            startService(Intent(this@MainActivity, LocationService::class.java))
                                        } else {
                                            startForegroundService(Intent(this, LocationService::class.java))
                                        }
                                    }
                                    initTripMarker()
                                } else {
                                    mMarker.forEach {
                                        // Markers are compared by snippet against mMyMarker's
                                        // string form, and only the ones that differ are removed.
                                        if (!it.snippet.equals(mMyMarker.toString())) {
                                            it.remove()
                                        }
                                    }
                                    title = resources.getString(R.string.youDontHaveOrder)
                                    // The header is only rewritten when it does not already
                                    // contain the title, so repeated reloads do not reset it.
                                    if (!findViewById<TextView>(R.id.titleText).text.contains(title))
                                        findViewById<TextView>(R.id.titleText).text = title
                                }
                                // The title with the order count and the start-trip button.
                                GetCurrentDataConsumer().accept(data)
                            } else {
                                when {
                                    data.errors?.global.equals("this_account_does_not_exist") -> { logout() }
                                    data.errors?.global.equals("user_not_defined") -> { logout() }
                                    data.errors?.global.equals("token_invalid") -> { logout() }
                                    data.errors?.global.equals("token_expired") -> { logout() }
                                    data.errors?.global.equals("token_not_provided") -> { logout() }
                                    else -> {
                                        showToast(resources.getString(R.string.noInternet))
                                    }
                                }
                            }
                            dissmisLoading()
                            cDisposable?.dispose()
                        },
                        {
                            dissmisLoading()
                            cDisposable?.dispose()
                            showToast(resources.getString(R.string.noInternet))
                        }
                )
    }

    /**
     * The start time is stored before the request is sent, so DeleverOrder's five-minute wait
     * counts from here even if the call fails. On success the trip orders are loaded and the start
     * button is hidden.
     */
    internal fun startTrip() {
        hideKeyboard()
        showLoading()
        var sDisposable: Disposable? = null
        Hawk.put("start_trip", Calendar.getInstance().time.asString("yyyyy.MM.dd HH:mm:ss"))
        sDisposable = ApiService.Factory.create()
                .startTrip(user?.id.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(
                        { data ->
                            if (data.message.equals("success", ignoreCase = true)) {
                                // getTripData shows its own loading and calls LocationService and
                                // initTripMarker once the trip orders arrive.
                                getTripData()
                                stat_new_button.visibility = View.GONE
                            } else {
                                when {
                                    data.errors?.global.equals("this_account_does_not_exist") -> { logout() }
                                    data.errors?.global.equals("user_not_defined") -> { logout() }
                                    data.errors?.global.equals("token_invalid") -> { logout() }
                                    data.errors?.global.equals("token_expired") -> { logout() }
                                    data.errors?.global.equals("token_not_provided") -> { logout() }
                                    // Errors the driver can act on get their own messages; the
                                    // five token or account errors sign the driver out.
                                    data.errors?.global.equals("no_orders_assigned_to_this_driver") -> {
                                        showToast(resources.getString(R.string.no_orders_assigned_to_this_driver))
                                    }
                                    data.errors?.global.equals("you_do_not_have_permission_to_do_this") -> {
                                        showToast(resources.getString(R.string.you_do_not_have_permission_to_do_this))
                                    }
                                    data.errors?.global.equals("validation_error") -> {
                                        showToast(resources.getString(R.string.validation_error))
                                    }
                                    else -> {
                                        showToast(resources.getString(R.string.noInternet))
                                    }
                                }
                            }
                            dissmisLoading()
                            sDisposable?.dispose()
                        },
                        {
                            dissmisLoading()
                            sDisposable?.dispose()
                            showToast(resources.getString(R.string.noInternet))
                        }
                )
    }

    /**
     * Opens a confirmation dialog that outside taps cannot dismiss. Confirm starts the closing
     * reveal and calls result right away; cancel and back only close the dialog.
     */
    internal fun confirmationDialog(view: View, result: () -> Unit) {
        val builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_logout, null)
        builder.setView(dialogView)
        val alertDialog = builder.create()
        alertDialog.setCancelable(false)
        alertDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogView.findViewById<Button>(R.id.confirm).setOnClickListener {
            revealShow(dialogView, false, alertDialog)
            result()
        }
        dialogView.findViewById<Button>(R.id.cancel).setOnClickListener {
            revealShow(dialogView, false, alertDialog)
        }

        alertDialog?.setOnShowListener {
            revealShow(dialogView, true, null)
        }
        alertDialog?.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(dialogView, false, alertDialog)
                true
            } else
                false
        }
        alertDialog.show()
    }

    /**
     * Animates the dialog's inner view in (b true) or out (b false) as a circle. The final radius
     * is the diagonal of that view, for example 500 for 300 by 400 pixels. The circle is centred
     * on the fabImage's horizontal middle, 56 pixels below its bottom edge. When closing, the view
     * is hidden and the dialog dismissed only after the 700 ms animation ends.
     */
    private fun revealShow(dialogView: View, b: Boolean, dialog: Dialog?) {
        val view: View = dialogView.findViewById(R.id.dialog)
        val w = view.width
        val h = view.height
        val endRadius = kotlin.math.hypot(w.toDouble(), h.toDouble()).toInt()
        val location = IntArray(2)
        val viewById: ImageView = this.findViewById(R.id.fabImage)
        // The centre comes from window coordinates of a view in this activity, not in the dialog.
        viewById.getLocationInWindow(location)
        // The circular reveal is centred just below the floating image
        val cx = location[0] + viewById.width / 2
        var cy = location[1] + viewById.height + 56

        if (b) {
            val revealAnimator = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0f, endRadius.toFloat())
            view.visibility = View.VISIBLE
            revealAnimator.duration = 700
            revealAnimator.start()
        } else {
            val anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, endRadius.toFloat(), 0f)

            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    view.visibility = View.INVISIBLE
                    dialog?.dismiss()
                }
            })
            anim.duration = 700
            anim.start()
        }
    }

    /**
     * Exactly 1.0 is required, so this returns false while the dashboard is fading in or out.
     */
    private fun checkEnableDashboard(): Boolean {
        return dashboard.alpha == 1.0f
    }

    /**
     * The panel and overlay fade out over 600 ms and become GONE once the fade is over, so hidden
     * views stop taking taps.
     */
    internal fun closeOrder() {
        orderDetails.animate().alpha(0f).setDuration(600).start()
        transparent.animate().alpha(0f).setDuration(600).start()
        Handler().postDelayed({
            orderDetails.visibility = View.GONE
            transparent.visibility = View.GONE
        }, 600)
    }

    /**
     * Flips the toggle, turns the icon back to 45 degrees, restores the order title, fades the
     * dashboard out and makes it GONE after 600 ms.
     */
    private fun closeMenu() {
        toggleShowDashboard = false
        animate(menuIcon, 0.0, 45.0, 500L)
        titleText.text = title
        dashboard.animate().alpha(0f).setDuration(600).start()
        Handler().postDelayed({
            dashboard.visibility = View.GONE
        }, 600)
        // The emotion image is shown again at once, while the dashboard is still fading.
        emotion.visibility = View.VISIBLE
    }

    /**
     * A MapView inside an activity has to receive lifecycle calls by hand; here it gets onCreate
     * and onResume before the map is requested. getMapAsync later calls onMapReady.
     */
    private fun initMap() {
        val view = findViewById<MapView>(R.id.map)
        if (view != null) {
            view.onCreate(null)
            view.onResume()
            try {
                // A failure to initialise is printed and ignored, and the map is still requested.
                MapsInitializer.initialize(applicationContext)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            view.getMapAsync(this)
        }
    }

    /**
     * Setting isMyLocationEnabled requires the location permission to be granted already, or the
     * call throws SecurityException.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        googleMap.uiSettings.isMapToolbarEnabled = false
        googleMap.uiSettings.isCompassEnabled = false
        googleMap.uiSettings.isMyLocationButtonEnabled = true
        googleMap.isMyLocationEnabled = true
        googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
        // Zoom is kept within the limits defined in LocationUtil.
        googleMap.setMaxZoomPreference(LocationUtil.MaxMapZoom)
        googleMap.setMinZoomPreference(LocationUtil.MinMapZoom)
        mMap = googleMap
        // The 300-pixel top padding moves the map's controls and camera centre down by that
        // amount.
        mMap?.setPadding(0, 300, 0, 0)
        // Lat and Long are 0.0 until the first location fix is stored.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(Hawk.get("Lat", 0.0), Hawk.get("Long", 0.0)), LocationUtil.MapZoom))
        // Trip loading starts only once mMap is set, so initTripMarker has a map to draw on.
        this.getTripData()
    }

    override fun onDestroy() {
        // The my-location layer is switched off before the activity is torn down.
        mMap?.isMyLocationEnabled = false
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        this.animateStart()
    }

    /**
     * The subscription lasts only from onStart to onStop, so events posted while this screen is
     * stopped are not delivered to it.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(event: MessageEvent) {
        // The ORDERS_READY_TO_START_TRIP push posts "reload": it reloads the current orders only
        // when no trip is in progress.
        if (event.status == "reload") {
            if (tripOrderList?.data?.orders.isNullOrEmpty()) {
                this.getCurrentData()
            }
        }
    }

    /**
     * Registers the messaging token with the server, together with the platform name, the device's
     * ANDROID_ID and the stored language (English by default). The consumers get the Ref holder so
     * they can dispose the subscription that owns them.
     */
    private fun sendNotification(refreshedToken: String) {
        val disposable = Ref.ObjectRef<Disposable?>()
        val android_id = Settings.Secure.getString(applicationContext.contentResolver,
                Settings.Secure.ANDROID_ID)
        disposable.element = ApiService.Factory.create()
                .setToken(SendNotificationModel(refreshedToken, "ANDROID", android_id, Hawk.get("Lang", "en")))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(SendNotificationConsumer(disposable), SendNotificationErrorConsumer(disposable))
    }


    /**
     * Sets the header and the start-trip button from the current-orders response. The header is
     * built from the haveOrder string, a space, the count, two spaces and the orders string, so 3
     * orders put 3 between the two strings and a single order uses the one_an string in place of
     * the digit.
     */
    inner class GetCurrentDataConsumer : Consumer<OrderList> {

        @Suppress("DEPRECATION")
        @SuppressLint("SetTextI18n")
        override fun accept(replay: OrderList?) {
            //Todo  when Response Sucessfully
            if (replay?.message.equals("success", true)) {
                //Todo  To Check if there is order for delever
                if ((replay?.data?.orders?.size ?: 0) > 0) {
                    // The start button shows only when orders exist, and a tap on it calls
                    // startTrip.
                    val cardView = findViewById<CardView>(R.id.stat_new_button)
                    cardView.visibility = View.VISIBLE
                    title =
                        getString(R.string.haveOrder).plus(" ")
                            .plus((replay?.data?.orders?.size == 1).let {
                                if (it) getString(R.string.one_an) else replay?.data?.orders?.size
                            }).plus("  ")
                            .plus(getString(R.string.orders))
                    val titleText = findViewById<TextView>(R.id.titleText)
                    titleText.text = title
                    findViewById<ImageView>(R.id.emotion).setImageDrawable(resources.getDrawable(R.drawable.happy))
                    findViewById<CardView>(R.id.stat_new_button).setOnClickListener {
                        startTrip()
                    }
                }
                //Todo If There is no Order Show it in Text and move the map to the saved location
                else {
                    // This overwrites the no-order title getCurrentData set just before, with a
                    // count of 0 in the same pattern.
                    title =
                        getString(R.string.haveOrder).plus(" ")
                            .plus((replay?.data?.orders?.size == 1).let {
                                if (it) getString(R.string.one_an) else replay?.data?.orders?.size
                            }).plus("  ")
                            .plus(getString(R.string.orders))
                    val titleText = findViewById<TextView>(R.id.titleText)
                    titleText.text = title
                    findViewById<ImageView>(R.id.emotion).setImageDrawable(resources.getDrawable(R.drawable.sad))
                    // With no orders, the start button is hidden and a sad image is shown.
                    findViewById<CardView>(R.id.stat_new_button).visibility = View.GONE
                    val map = mMap
                    if (map != null)
                        // Zoom 17 centres on the last location saved in Hawk under "Lat" and
                        // "Long", 0.0 before the first fix.
                        map.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(
                                    Hawk.get<Number>("Lat", 0.0).toDouble(),
                                    Hawk.get<Number>("Long", 0.0).toDouble()
                                ), LocationUtil.MapZoom
                            )
                        )
                }
            }
            //Todo  when Global Error
            else {
                //Todo if Account_does_not_exist
                when {
                    // The five token or account errors sign the driver out; any other error shows
                    // a generic toast.
                    replay?.errors?.global.equals("this_account_does_not_exist") -> logout()
                    //Todo if User Not Valid
                    replay?.errors?.global.equals("user_not_defined") -> logout()
                    //Todo if Token Invalid
                    replay?.errors?.global.equals("token_invalid") -> logout()
                    //Todo if token_expired
                    replay?.errors?.global.equals("token_expired") -> logout()
                    //Todo if token_not_provided
                    replay?.errors?.global.equals("token_not_provided") -> logout()
                    else -> showToast(this@MainActivity, getString(R.string.someError))
                }
            }
            // Loading is dismissed on every path, success or error.
            dissmisLoading(this@MainActivity)
        }
    }

    /**
     * Applies a successful delivery: the order with this id leaves tripOrderList, all markers are
     * cleared and redrawn, and the order panel closes. When no orders remain, tracking stops and
     * the current orders reload; DeleverOrder's own delayed getCurrentData then runs as well.
     */
    inner class DeleverOrderConsumer(
        private val id: String?
    ) : Consumer<MainReplay> {
        @SuppressLint("MissingPermission", "NotifyDataSetChanged")
        override fun accept(replay: MainReplay?) {
            //Todo  when Response Sucessfully
            if (replay?.message.equals("success", true)) {
                // Entries are removed in place, so the trip's order list must be mutable.
                tripOrderList?.data?.orders?.removeAll { return@removeAll it?.id == id }
                // The whole map is cleared, not only this order's markers; initTripMarker redraws
                // the rest 100 ms later.
                mMap?.clear()
                mMarker.clear()
                initTripMarker()
                closeOrder()
                if ((tripOrderList?.data?.orders?.size ?: 0) < 1) {
                    //stop Update Location Service when no orders remain
                    if (
                        isServiceRunning(
                            this@MainActivity,
                            LocationService::class.java
                        )
                    )
                        stopService(Intent(this@MainActivity, LocationService::class.java))
                    getCurrentData()
                }
            }
            //Todo  when Global Error
            else {
                //Todo if Account_does_not_exist
                when {
                    // Token and account errors are read from errors.global; the three order errors
                    // are read from errors.phone_number.
                    replay?.errors?.global.equals("this_account_does_not_exist") -> logout()
                    //Todo if User Not Valid
                    replay?.errors?.global.equals("user_not_defined") -> logout()
                    //Todo if Token Invalid
                    replay?.errors?.global.equals("token_invalid") -> logout()
                    //Todo if token_expired
                    replay?.errors?.global.equals("token_expired") -> logout()
                    //Todo if token_not_provided
                    replay?.errors?.global.equals("token_not_provided") -> logout()
                    //Todo if you_do_not_have_permission_to_do_this
                    replay?.errors?.phone_number.equals("you_do_not_have_permission_to_do_this") -> showToast(
                        this@MainActivity, getString(R.string.you_do_not_have_permission_to_do_this)
                    )
                    //*Error ->the_desired_status_is_either_already_selected_or_not_currently_valid
                    replay?.errors?.phone_number.equals(
                        "the_desired_status_is_either_already_selected_or_not_currently_valid"
                    ) -> showToast(
                        this@MainActivity,
                        getString(R.string.the_desired_status_is_either_already_selected_or_not_currently_valid)
                    )
                    //*Error -> validation_error
                    replay?.errors?.phone_number.equals(
                        "validation_error"
                    ) -> showToast(
                        this@MainActivity,
                        getString(R.string.validation_error)
                    )
                    else -> showToast(this@MainActivity, getString(R.string.someError))
                }
            }
            dissmisLoading(this@MainActivity)
        }

    }

    /**
     * Calls the order's customer, or an empty number when there is none. The callCustomer view
     * stays disabled until startCall's callback runs, plus 750 ms, so repeated taps in that window
     * do nothing.
     */
    inner class CallCustomerClickListener(
        private val item: OrderList.Data.Order?
    ) : View.OnClickListener {
        @SuppressLint("MissingPermission")
        override fun onClick(view: View?) {
            findViewById<LinearLayout>(R.id.callCustomer).isEnabled = false
            startCall(
                this@MainActivity,
                item?.customer?.phone_number ?: ""
            ) {
                // The re-enable is moved to the main thread before it is scheduled, since the
                // callback may arrive on another thread.
                runOnUiThread {
                    Handler().postDelayed(
                        {
                            findViewById<LinearLayout>(R.id.callCustomer).isEnabled = true
                        },
                        750
                    )
                }
            }
        }
    }

    /**
     * Places a marker built from the given bitmap at the order's delivery address; a missing
     * address or coordinate falls back to 0.0.
     */
    inner class InitTripMarkerAction(
        private val order: OrderList.Data.Order?
    ) : (Bitmap) -> Unit {

        override fun invoke(bitmap: Bitmap) {
            // The returned marker is kept in mMarker; if mMap is null, nothing is added.
            mMarker.add(
                mMap?.addMarker(
                    MarkerOptions().icon(
                         BitmapDescriptorFactory.fromBitmap(
                            Bitmap.createBitmap(bitmap)
                        )
                    )
                        .position(
                            LatLng(
                                order?.address?.latitude?.toDouble() ?: 0.0,
                                order?.address?.longitude?.toDouble() ?: 0.0
                            )
                        )) ?: return
            )
        }

    }
}
