package com.norsaria.jo3aan_delivery

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import com.norsaria.jo3aan_delivery.accounts.LoginActivity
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

    @Before
    fun openMainScreen() {
        val login = standIns.login()
        waitFor { Hawk.contains("User") }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.mMap != null }
        shadowOf(login).clearNextStartedActivities()
    }

    private fun click(id: Int) {
        main.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
    }

    private fun opened(): Intent? = shadowOf(main).nextStartedActivity

    @Test
    fun menuShowsTheDashboardAndOpensSideScreens() {
        click(R.id.statistics)
        assertNull("the dashboard is hidden", opened())
        click(R.id.menuIcon)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.dashboard).visibility)
        click(R.id.statistics)
        assertEquals(StatisticsActivity::class.java.name, opened()!!.component!!.className)
        assertEquals(View.GONE, main.findViewById<View>(R.id.dashboard).visibility)
        for ((item, screen) in listOf(R.id.profile to ProfileActivity::class.java, R.id.notifications to NotificationsActivity::class.java)) {
            click(R.id.menuIcon)
            click(item)
            assertEquals(screen.name, opened()!!.component!!.className)
        }
        for ((item, page) in listOf(R.id.aboutApp to "2", R.id.privacyPolicy to "3")) {
            click(item)
            val intent = opened()!!
            assertEquals(PagerActivity::class.java.name, intent.component!!.className)
            assertEquals(page, intent.getStringExtra("PageId"))
        }
        click(R.id.contactUs)
        assertEquals("tel:+905550000000", opened()!!.data.toString())
        click(R.id.call)
        assertEquals("tel:${standIns.backend.branches.first { it.id == "1" }.phone_number}", opened()!!.data.toString())
    }

    @Test
    fun languageChoiceSavesItAndRestartsAtTheLauncher() {
        click(R.id.language)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<RadioButton>(R.id.arabic).isChecked)
        dialog.findViewById<View>(R.id.arabic).performClick()
        assertNull("the current language does nothing", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

        dialog.findViewById<View>(R.id.english).performClick()
        assertEquals("en", Hawk.get("Lang"))
        assertEquals("en", LocaleManager.getLanguage(main))
        val restart = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun logoutAsksFirst() {
        click(R.id.logout)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancel).performClick()
        assertNotNull(Hawk.get("Token"))
        assertNull(opened())

        click(R.id.logout)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        assertNull(Hawk.get("Token"))
        assertNull(Hawk.get("User"))
        assertNull(Hawk.get("Branch"))
        assertEquals(LoginActivity::class.java.name, opened()!!.component!!.className)
    }
}
