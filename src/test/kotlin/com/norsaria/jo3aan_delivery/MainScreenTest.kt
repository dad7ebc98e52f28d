/*
 * Robolectric tests of MainActivity with a logged-in driver against standIns.backend. The title
 * counts the orders; start trip sets them ON_THE_WAY, draws customer markers and starts
 * LocationService; tapping a marker fills the order panel; delivery is refused within five minutes
 * of start_trip and otherwise sets DELIVERED, and the last delivery stops tracking. Call and route
 * send intents to the customer, a reload event updates a driver without orders, and a bad token
 * logs out. Most tests go through open and startTrip, which wait for the orders reply and for both
 * customer markers before asserting.
 */
package com.norsaria.jo3aan_delivery

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.model.Marker
import com.norsaria.jo3aan_delivery.accounts.LoginActivity
import com.norsaria.jo3aan_delivery.main.MainActivity
import com.norsaria.jo3aan_delivery.main.notifications.MessageEvent
import com.orhanobut.hawk.Hawk
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val standIns = StandIns()

    private val app get() = RuntimeEnvironment.getApplication()
    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()
    private fun status(id: String) = standIns.backend.orders.first { it.id == id }.status

    /** Logs in as a driver and opens the main screen once its orders have loaded. */
    private fun open(phone: String = "791234567", password: String = "driver123"): MainActivity {
        standIns.login(phone, password)
        // Waiting for Token means MainActivity starts with a session in place.
        waitFor { Hawk.get<String>("Token") != null }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The layout starts with youDontHaveOrder; the orders' reply sets the title with their count.
        waitFor { text(main, R.id.titleText) != main.getString(R.string.youDontHaveOrder) }
        return main
    }

    /** Number of customer markers on the map, once the app's delayed marker work (100 ms) has run. */
    private fun customerMarkers(main: MainActivity): Int {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Markers without a title are not counted as customers.
        return (main.mMap?.markers ?: listOf()).count { it.title != null }
    }

    /** Taps start trip and waits for the trip's customer markers. */
    private fun startTrip(main: MainActivity): MainActivity {
        main.findViewById<View>(R.id.stat_new_button).performClick()
        // Driver 1 holds two current orders, 101 and 102, so two customer markers mark the trip as
        // drawn.
        waitFor { customerMarkers(main) == 2 }
        return main
    }

    private fun customerMarker(main: MainActivity, orderId: String): Marker {
        val address = standIns.backend.orders.first { it.id == orderId }.address
        // Matches on the printed double, so the backend's string must be written as Kotlin prints
        // it; a value with a trailing zero such as 31.95150 would not match.
        return main.mMap!!.markers.first { it.title != null && it.position.latitude.toString() == address.latitude && it.position.longitude.toString() == address.longitude }
    }

    private fun tap(main: MainActivity, id: Int) = main.findViewById<View>(id).performClick()

    @Test
    fun currentOrdersAreCountedInTheTitle() {
        val main = open()
        // Title pattern: haveOrder, the count, two spaces, then orders.
        assertEquals("${main.getString(R.string.haveOrder)} 2  ${main.getString(R.string.orders)}", text(main, R.id.titleText))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.stat_new_button).visibility)
    }

    @Test
    fun startTripBeginsTheTripAndTracksTheDriver() {
        val main = startTrip(open())
        assertEquals(View.GONE, main.findViewById<View>(R.id.stat_new_button).visibility)
        // The backend now holds both orders as ON_THE_WAY.
        assertEquals(listOf("ON_THE_WAY", "ON_THE_WAY"), listOf(status("101"), status("102")))
        customerMarker(main, "101")
        customerMarker(main, "102")
        // Starting the trip also starts LocationService.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // During a trip the title ends with orders_in_this_trip instead of orders.
        assertEquals("${main.getString(R.string.haveOrder)} 2  ${main.getString(R.string.orders_in_this_trip)}", text(main, R.id.titleText))
    }

    @Test
    fun tappingAMarkerShowsItsOrder() {
        // Order 102 goes to 101's place, its latitude written with a trailing zero.
        standIns.backend.orders.first { it.id == "102" }.address.apply { latitude = "31.95150"; longitude = "35.9239" }
        val main = startTrip(open())
        // Both markers share one place; tapping each in turn checks that the panel follows the
        // tapped marker.
        main.mMap!!.click(main.mMap!!.markers.first { it.title == "Yousef Odeh" })
        assertEquals("Yousef Odeh", text(main, R.id.customer_name))
        main.mMap!!.click(main.mMap!!.markers.first { it.title == "Lina Saleh" })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.orderDetails).visibility)
        assertEquals("Lina Saleh", text(main, R.id.customer_name))
        assertEquals("12.50", text(main, R.id.total_price))
        assertEquals("CASH", text(main, R.id.payment_method))
        // The address line joins address, building, floor, apartment and description, with a line
        // break after the first.
        assertEquals("Rainbow St. 24, Jabal Amman \n ${main.getString(R.string.building)}:24 ${main.getString(R.string.floor)}:2 ${main.getString(R.string.apartment)}:5 Blue door next to the bakery", text(main, R.id.address))
        // Each dish title follows a space, so the text starts with one.
        assertEquals(" Chicken Shawarma Meal Hummus", text(main, R.id.order_detail))
    }

    @Test
    fun deliveryWaitsFiveMinutesThenDeliversAndTheLastStopsTracking() {
        val main = startTrip(open())
        main.mMap!!.click(customerMarker(main, "101"))
        tap(main, R.id.done)
        // Right after the trip starts, done shows not_enough_time and the status is left
        // unchanged.
        assertEquals(main.getString(R.string.not_enough_time), ShadowToast.getTextOfLatestToast())
        assertEquals("ON_THE_WAY", status("101"))

        val format = SimpleDateFormat("yyyyy.MM.dd HH:mm:ss")
        // start_trip is written six minutes back, in the pattern the app reads, so the five-minute
        // check passes.
        Hawk.put("start_trip", format.format(Date(System.currentTimeMillis() - 6 * 60_000)))
        tap(main, R.id.done)
        // After the reload no marker carries 101's customer name, while 102's marker stays.
        waitFor { customerMarkers(main) > 0 && main.mMap!!.markers.none { it.title == "Lina Saleh" } }
        assertEquals("DELIVERED", status("101"))
        assertEquals(main.getString(R.string.status_has_been_changed), ShadowToast.getTextOfLatestToast())
        customerMarker(main, "102")

        // The OS now reports the started tracking service as running.
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // getRunningServices now returns this entry, which isServiceRunning matches by class name.
        shadowOf(am).setServices(listOf(ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, LocationService::class.java) }))
        // Meanwhile the branch assigns the driver another order: the reload after the last
        // delivery offers a new trip.
        standIns.backend.orders.first { it.id == "100" }.status = "ASSIGNED"
        main.mMap!!.click(customerMarker(main, "102"))
        tap(main, R.id.done)
        var stopped: Intent? = null
        // Reading nextStoppedService consumes it, so the first non-null value is kept across
        // polls.
        waitFor { stopped = stopped ?: shadowOf(app).nextStoppedService; stopped != null }
        assertEquals("DELIVERED", status("102"))
        assertEquals(LocationService::class.java.name, stopped!!.component!!.className)
        // Order 100, now ASSIGNED, brings the start button back.
        waitFor { main.findViewById<View>(R.id.stat_new_button).visibility == View.VISIBLE }
    }

    @Test
    fun callAndRouteGoToTheCustomer() {
        val main = startTrip(open())
        main.mMap!!.click(customerMarker(main, "101"))
        // Earlier launches are cleared so the next read returns the call intent.
        shadowOf(app).clearNextStartedActivities()
        tap(main, R.id.callCustomer)
        val call = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // The phone number goes into tel: unchanged, brackets and space included.
        assertEquals("tel:(962) 775551234", call.data.toString())
        tap(main, R.id.route)
        val route = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, route.action)
        // The route opens a maps URL with the customer's coordinates as destination.
        assertEquals("http://maps.google.com/maps?daddr=31.9515,35.9239", route.data.toString())
    }

    @Test
    fun driverWithoutOrdersReloadsOnTheReadyPush() {
        // EventBus's default instance outlives the activities of earlier tests: start afresh.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        val main = open("792345678", "driver456")
        assertEquals("${main.getString(R.string.haveOrder)} 0  ${main.getString(R.string.orders)}", text(main, R.id.titleText))
        // Driver 2 has no orders, so the start button is hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.stat_new_button).visibility)

        // Moving order 101 to driver 2 and posting reload makes the screen fetch its orders again.
        standIns.backend.orders.first { it.id == "101" }.driver_id = "2"
        EventBus.getDefault().post(MessageEvent("101", "reload"))
        waitFor { main.findViewById<View>(R.id.stat_new_button).visibility == View.VISIBLE }
        // A single order is shown with one_an instead of the digit 1.
        assertEquals("${main.getString(R.string.haveOrder)} ${main.getString(R.string.one_an)}  ${main.getString(R.string.orders)}", text(main, R.id.titleText))

        // The order goes back to the other driver: the next reload hides the start button.
        standIns.backend.orders.first { it.id == "101" }.driver_id = "1"
        EventBus.getDefault().post(MessageEvent("101", "reload"))
        waitFor { main.findViewById<View>(R.id.stat_new_button).visibility == View.GONE }
    }

    @Test
    fun sessionErrorLogsOut() {
        standIns.login()
        waitFor { Hawk.get<String>("Token") != null }
        // With a wrong bearer token the orders request fails as a session error.
        Hawk.put("Token", "bearer wrong")
        shadowOf(app).clearNextStartedActivities()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The session error must finish MainActivity, open LoginActivity and clear Token and User.
        waitFor { main.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertNull(Hawk.get("Token"))
        assertNull(Hawk.get("User"))
    }
}
