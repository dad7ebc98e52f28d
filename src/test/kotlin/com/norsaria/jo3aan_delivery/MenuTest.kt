/*
 * Drives the main screen's side menu under Robolectric against the test servers. Each test first
 * logs in through the login screen and waits for the stored user and the map. It then taps views
 * and reads which screen, dialog or dial intent was started. click() runs 800 ms of simulated time
 * after each tap, and opened() pops started intents one at a time, so each assertion uses up the
 * intent it checks.
 */
package com.norsaria.jo3aan_delivery

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import com.norsaria.jo3aan_delivery.accounts.LoginActivity
import com.norsaria.jo3aan_delivery.api.Socket
import com.norsaria.jo3aan_delivery.main.MainActivity
import com.norsaria.jo3aan_delivery.main.notifications.NotificationsActivity
import com.norsaria.jo3aan_delivery.main.pager.PagerActivity
import com.norsaria.jo3aan_delivery.main.profile.ProfileActivity
import com.norsaria.jo3aan_delivery.main.statistics.StatisticsActivity
import com.norsaria.jo3aan_delivery.splash.SplashActivity
import com.norsaria.jo3aan_delivery.util.LocaleManager
import com.orhanobut.hawk.Hawk
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @get:Rule
    val standIns = StandIns()
    private lateinit var main: MainActivity
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun openMainScreen() {
        val login = standIns.login()
        // Login replies arrive asynchronously; the stored user marks that login is done.
        waitFor { Hawk.contains("User") }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The map comes through a callback posted to the main looper, so it stays null until
        // waitFor idles the looper.
        waitFor { main.mMap != null }
        // Robolectric keeps started intents for the whole app, not per activity, so this drops
        // what login started before any test reads opened().
        shadowOf(login).clearNextStartedActivities()
    }

    private fun click(id: Int) {
        main.findViewById<View>(id).performClick()
        // Runs 800 ms of simulated time so that work the tap posts, even with a delay up to then,
        // has run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
    }

    /**
     * Pops the next intent started anywhere in the app, or gives null; a second call gives the one
     * after.
     */
    private fun opened(): Intent? = shadowOf(main).nextStartedActivity

    @Test
    fun menuShowsTheDashboardAndOpensSideScreens() {
        click(R.id.statistics)
        // Before the menu is opened, this item starts nothing.
        assertNull("the dashboard is hidden", opened())
        click(R.id.menuIcon)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.dashboard).visibility)
        click(R.id.statistics)
        assertEquals(StatisticsActivity::class.java.name, opened()!!.component!!.className)
        // Opening a screen hides the dashboard again.
        assertEquals(View.GONE, main.findViewById<View>(R.id.dashboard).visibility)
        for ((item, screen) in listOf(R.id.profile to ProfileActivity::class.java, R.id.notifications to NotificationsActivity::class.java)) {
            // The menu is reopened each time because each screen opened here hides the dashboard.
            click(R.id.menuIcon)
            click(item)
            assertEquals(screen.name, opened()!!.component!!.className)
        }
        // These are clicked without reopening the menu, and both open the shared content page with
        // its id as a string extra.
        for ((item, page) in listOf(R.id.aboutApp to "2", R.id.privacyPolicy to "3")) {
            click(item)
            val intent = opened()!!
            assertEquals(PagerActivity::class.java.name, intent.component!!.className)
            assertEquals(page, intent.getStringExtra("PageId"))
        }
        click(R.id.contactUs)
        assertEquals("tel:+905550000000", opened()!!.data.toString())
        click(R.id.call)
        // The call button dials the number of branch 1 in the test backend's data.
        assertEquals("tel:${standIns.backend.branches.first { it.id == "1" }.phone_number}", opened()!!.data.toString())
    }

    @Test
    fun languageChoiceSavesItAndRestartsInThatLanguage() {
        assertEquals("تسجيل الخروج", main.findViewById<TextView>(R.id.logoutText).text)
        click(R.id.language)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<RadioButton>(R.id.arabic).isChecked)
        dialog.findViewById<View>(R.id.arabic).performClick()
        // Choosing the language already selected restarts nothing; the restart is read from the
        // application, which is where it is started.
        assertNull("the current language does nothing", shadowOf(app).nextStartedActivity)

        dialog.findViewById<View>(R.id.turkey).performClick()
        assertEquals("tr", Hawk.get("Lang"))
        assertEquals("tr", LocaleManager.getLanguage(main))
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, restart.component!!.className)
        // Turkish is saved under Lang, and the app restarts from the splash screen with its task
        // cleared.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // A fresh main screen and a fresh login screen are built to read their texts in the saved
        // language.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("Dil", "Çıkış yap"), listOf(R.id.languageText, R.id.logoutText).map { main.findViewById<TextView>(it).text })
        assertEquals("Giriş yap", Robolectric.buildActivity(LoginActivity::class.java).setup().get().findViewById<Button>(R.id.login).text)

        click(R.id.language)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.english).performClick()
        assertEquals("en", LocaleManager.getLanguage(main))
        assertEquals("Log in", Robolectric.buildActivity(LoginActivity::class.java).setup().get().findViewById<Button>(R.id.login).text)
    }

    @Test
    fun logoutAsksFirstAndEndsTracking() {
        click(R.id.logout)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancel).performClick()
        // Cancelling keeps the session and opens nothing.
        assertNotNull(Hawk.get("Token"))
        assertNull(opened())

        // During a trip the tracking service shares each fix over the socket.
        waitFor { main.findViewById<View>(R.id.stat_new_button).visibility == View.VISIBLE }
        // Starting a trip asks for the location service; Robolectric only records that request, so
        // the service is built by hand below.
        click(R.id.stat_new_button)
        waitFor { shadowOf(app).peekNextStartedService() != null }
        val tracking = Robolectric.buildService(LocationService::class.java).create()
        // lastLocation belongs to the class rather than an instance, so a fix left by another test
        // is cleared first.
        MyLocationListener.lastLocation = null
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(Location(GPS_PROVIDER).apply {
            latitude = 31.96; longitude = 35.92; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // The socket server records a user once the service shares a fix.
        waitFor { standIns.socket.users.isNotEmpty() }

        click(R.id.logout)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        // Confirming clears the token, user and branch, opens login and stops the tracking
        // service.
        assertNull(Hawk.get("Token"))
        assertNull(Hawk.get("User"))
        assertNull(Hawk.get("Branch"))
        assertEquals(LoginActivity::class.java.name, opened()!!.component!!.className)
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Robolectric does not destroy a stopped service on its own, so the test does it here;
        // after that the socket is gone and the server sees the driver leave.
        tracking.destroy()
        assertNull(Socket.mSocket)
        waitFor { standIns.socket.users.isEmpty() }
    }
}
