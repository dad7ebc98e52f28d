/*
 * Checks the screens reached from the side menu against the test backend: content pages,
 * statistics, notifications, profile and the contact form. @Before logs in first. Each test opens
 * a screen with open(), idles the main looper until the backend's data shows, and then compares
 * visible texts, toasts and what the backend recorded. rows() lays out a list so its rows can be
 * read as text, and toastAfter() waits for the toast that one action causes. The last tests cover
 * validation messages, a rejected token, an unknown page and a stopped backend.
 */
package com.norsaria.jo3aan_delivery

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.norsaria.jo3aan_delivery.accounts.LoginActivity
import com.norsaria.jo3aan_delivery.accounts.model.LoginResult
import com.norsaria.jo3aan_delivery.main.connectUs.ConnectUsActivity
import com.norsaria.jo3aan_delivery.main.notifications.NotificationsActivity
import com.norsaria.jo3aan_delivery.main.pager.PagerActivity
import com.norsaria.jo3aan_delivery.main.profile.ProfileActivity
import com.norsaria.jo3aan_delivery.main.statistics.StatisticsActivity
import com.orhanobut.hawk.Hawk
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SideScreensTest {
    @get:Rule
    val standIns = StandIns()

    @Before
    fun logIn() {
        standIns.login()
        // Login is asynchronous, and the stored branch marks it done. logIn() is also called
        // mid-test to log back in after the session is cleared.
        waitFor { Hawk.get<String>("Branch") != null }
    }

    /**
     * Runs the activity through create, start, resume and visible, using the given intent or
     * Robolectric's default one.
     */
    private inline fun <reified T : Activity> open(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** Waits for the next toast after running [action] and gives its text. */
    private fun toastAfter(action: () -> Unit): String {
        // Counting first means a toast shown before the action can never satisfy the wait.
        val shown = ShadowToast.shownToastCount()
        action()
        waitFor { ShadowToast.shownToastCount() > shown }
        return ShadowToast.getTextOfLatestToast().toString()
    }

    /** The texts of each row of [list], laid out as on screen. */
    private fun rows(list: RecyclerView): List<List<String>> {
        // Robolectric lays out nothing by itself, so the list is measured and laid out at 480×1600
        // to create its child rows; only rows that fit in that space are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 1600)
        return (0 until list.childCount).map { i ->
            val row = list.getChildAt(i)
            // Each row gives the texts of whichever of these ids it has, in this order and not in
            // layout order. For example, a transaction row gives name, price and date.
            listOf(R.id.name, R.id.price, R.id.date, R.id.title, R.id.body, R.id.my_date)
                .mapNotNull { row.findViewById<TextView>(it)?.text?.toString() }
        }
    }

    private fun pageIntent(id: String) = Intent(RuntimeEnvironment.getApplication(), PagerActivity::class.java).putExtra("PageId", id)

    @Test
    fun contentPageShowsTitleAndBody() {
        val page = open<PagerActivity>(pageIntent("2"))
        // The title arrives from the backend after the screen opens.
        waitFor { page.findViewById<TextView>(R.id.titleName).text.toString() == "About the app" }
        // The body is loaded into the web view as HTML data, not by URL.
        val loaded = shadowOf(page.findViewById<WebView>(R.id.pageContent)).lastLoadDataWithBaseURL
        assertTrue(loaded.data.contains(standIns.backend.contents.first { it.id == 2 }.body!!))
        assertEquals("text/html", loaded.mimeType)
    }

    @Test
    fun statisticsListsCashAndCardTransactionsAndRestylesTheHeader() {
        val controller = Robolectric.buildActivity(StatisticsActivity::class.java).setup()
        var screen = controller.get()
        // Reads screen on each call, so after recreate() it looks at the new activity's fragments.
        val lists = { screen.supportFragmentManager.fragments.map { it.requireView() as RecyclerView } }
        val cash = listOf(listOf("ORDER 100", "9.25", "2024-05-02 13:10:00"), listOf("ORDER 97", "15.00", "2024-05-01 19:45:00"))
        val card = listOf(listOf("ORDER 99", "11.00", "2024-05-02 12:30:00"), listOf("ORDER 98", "22.40", "2024-05-01 20:05:00"))
        // Both pages must exist and have rows before they are read.
        waitFor { lists().size == 2 && lists().all { (it.adapter?.itemCount ?: 0) > 0 } }
        assertEquals(listOf(cash, card), lists().map { rows(it) })
        // A rotation: Android recreates the pages from their saved state, each with its own list.
        screen = controller.recreate().get()
        waitFor { lists().size == 2 && lists().all { (it.adapter?.itemCount ?: 0) > 0 } }
        assertEquals(listOf(cash, card), lists().map { rows(it) })

        val accent = screen.getColor(R.color.colorAccent)
        val pager = screen.findViewById<ViewPager>(R.id.pager)
        // Tapping the card tab moves the pager to page 1 and gives its label the accent colour.
        screen.findViewById<View>(R.id.credit).performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(accent, screen.findViewById<TextView>(R.id.creditText).currentTextColor)
        // Setting the page directly, as a swipe does, restyles both labels: cash gets the accent
        // and card returns to white.
        pager.currentItem = 0 // a swipe back
        assertEquals(accent, screen.findViewById<TextView>(R.id.cashText).currentTextColor)
        assertEquals(screen.getColor(android.R.color.white), screen.findViewById<TextView>(R.id.creditText).currentTextColor)
    }

    @Test
    fun notificationsListTheDriversMessages() {
        val screen = open<NotificationsActivity>()
        val list = screen.findViewById<RecyclerView>(R.id.recycler)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        // The expected rows are driver 1's notifications only, newest first by their created_at
        // string, each as title, body and date.
        val mine = standIns.backend.notifications.filter { it.to_user_id == "1" }.sortedByDescending { it.created_at }
        assertEquals(mine.map { listOf(it.title, it.body, it.created_at) }, rows(list))
    }

    @Test
    fun profileEditsNameEmailAndPhoto() {
        val screen = open<ProfileActivity>()
        val name = screen.findViewById<EditText>(R.id.name)
        val email = screen.findViewById<EditText>(R.id.email)
        // The fields are filled from the logged-in driver's data.
        assertEquals("Omar Haddad", name.text.toString())
        assertEquals("omar.haddad@example.com", email.text.toString())

        // The driver picks a photo; the cropper gives it back cropped.
        screen.findViewById<View>(R.id.image).performClick()
        // With the cropper in stubs, the tap starts the system image picker with request code 203.
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(203, pick.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        val photo = File(screen.cacheDir, "photo.png")
        // A 40×20 PNG is handed back as the picked file.
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", photo)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The screen keeps a cropped JPEG copy, not the picked PNG.
        assertTrue(screen.user!!.image!!.endsWith(".jpg"))

        name.setText("Omar H")
        email.setText("omar.h@example.com")
        // The screen copies the typed text into its own fields, and the wait checks those fields
        // before saving.
        waitFor { screen.user?.name == "Omar H" && screen.emailString == "omar.h@example.com" }
        assertEquals(screen.getString(R.string.profileEditSuccessflly), toastAfter { screen.findViewById<View>(R.id.edit).performClick() })
        val driver = standIns.backend.users.first { it.id == "1" }
        assertEquals("Omar H" to "omar.h@example.com", driver.name to driver.email)
        val stored = Gson().fromJson(Hawk.get<String>("User"), LoginResult.Data.User::class.java)
        // The stored user gets the new name and the image path the backend holds, and the token is
        // replaced by the backend's.
        assertEquals("Omar H" to driver.image, stored.name to stored.image)
        assertEquals("Bearer ${driver.token}", Hawk.get("Token"))
        val upload = standIns.backend.uploads.single()
        // A width of 20, not 40, matches the stub cropper's centre cut. From 40×20 it yields width
        // 20·x/y, which is 20 only when both ratio parts are equal; the other branch keeps width
        // 40.
        assertEquals(20, ImageIO.read(upload).width)
    }

    @Test
    fun contactFormChecksEachFieldThenSends() {
        val screen = open<ConnectUsActivity>()
        val submit = screen.findViewById<View>(R.id.submit)
        val fields = listOf(R.id.name_text, R.id.phone_text, R.id.email_text, R.id.subject_text, R.id.message_text)
            .map { screen.findViewById<EditText>(it) }
        val messages = listOf(R.string.name_is_required, R.string.phone_is_required, R.string.email_is_required,
            R.string.subject_is_required, R.string.message_is_required)
        val values = listOf("Huda", "0791112233", "huda@example.com", "Late order", "Order 97 came late.")
        // Each submit reports the first field still empty, so filling the fields in order steps
        // through all five messages.
        for (i in fields.indices) {
            assertEquals(screen.getString(messages[i]), toastAfter { submit.performClick() })
            fields[i].setText(values[i])
        }
        assertEquals(screen.getString(R.string.message_send_successful), toastAfter { submit.performClick() })
        val sent = standIns.backend.contacts.single()
        assertEquals(values, listOf(sent.name, sent.phone_number, sent.email, sent.subject, sent.message))
        // The backend holds exactly one message with the typed values, and the form has been
        // emptied.
        assertTrue(fields.all { it.text.isEmpty() })
    }

    @Test
    fun formErrorsShowTheirMessages() {
        val profile = open<ProfileActivity>()
        val email = profile.findViewById<EditText>(R.id.email)
        val edit = profile.findViewById<View>(R.id.edit)
        // A malformed address and an address already used by another driver each get their own
        // message.
        for ((typed, message) in listOf("not-an-email" to R.string.email_is_not_valid, "sami.khalil@example.com" to R.string.email_exists)) {
            email.setText(typed)
            waitFor { profile.emailString == typed }
            assertEquals(profile.getString(message), toastAfter { edit.performClick() })
        }
        // Neither attempt changed the driver's email on the backend.
        assertEquals("omar.haddad@example.com", standIns.backend.users.first { it.id == "1" }.email)

        val contact = open<ConnectUsActivity>()
        listOf(R.id.name_text to "Huda", R.id.phone_text to "0791112233", R.id.email_text to "huda.example.com",
            R.id.subject_text to "Late", R.id.message_text to "Late order").forEach { (id, text) -> contact.findViewById<EditText>(id).setText(text) }
        // On the contact form, a malformed email gives the general validation message and nothing
        // is sent.
        assertEquals(contact.getString(R.string.validation_error), toastAfter { contact.findViewById<View>(R.id.submit).performClick() })
        assertTrue(standIns.backend.contacts.isEmpty())
    }

    @Test
    fun pageAndSessionErrors() {
        var page: PagerActivity? = null
        // The toast appears while the screen opens, so opening is the action, and page is set
        // inside it.
        val unknownPage = toastAfter { page = open(pageIntent("9")) }
        assertEquals(page!!.getString(R.string.someError), unknownPage)

        Hawk.put("Token", "bearer not-a-token")
        val notifications = open<NotificationsActivity>()
        // The rejected call sends the driver to login, finishes the screen and clears the stored
        // session.
        waitFor { shadowOf(notifications).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(notifications).nextStartedActivity.component!!.className)
        assertTrue(notifications.isFinishing)
        assertNull(Hawk.get("Token"))
        assertNull(Hawk.get("User"))
        assertNull(Hawk.get("Branch"))

        // Logs back in, then stops the backend so the next page load cannot connect.
        logIn()
        standIns.backend.stop()
        val offline = toastAfter { page = open(pageIntent("3")) }
        assertEquals(page!!.getString(R.string.noInternet), offline)
    }
}
