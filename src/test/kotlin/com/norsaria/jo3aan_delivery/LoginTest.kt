/*
 * Robolectric tests of login. A good login stores the bearer token and the user and branch as JSON
 * in Hawk and opens MainActivity; MainActivity then sends the stored push token and empties
 * FCMTOKEN. Each failing login, including empty fields and no network, shows its own toast and
 * stores no token.
 */
package com.norsaria.jo3aan_delivery

import com.google.gson.Gson
import com.norsaria.jo3aan_delivery.accounts.model.LoginResult
import com.norsaria.jo3aan_delivery.main.MainActivity
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val standIns = StandIns()

    /** Logs in with these values and checks that the login screen shows [message]. */
    private fun assertMessageAfter(message: Int, phone: String, password: String) {
        // Counting toasts before the login lets the wait spot the new toast even when its text
        // repeats an earlier one.
        val shown = ShadowToast.shownToastCount()
        val login = standIns.login(phone, password)
        waitFor { ShadowToast.shownToastCount() > shown }
        assertEquals(login.getString(message), ShadowToast.getTextOfLatestToast().toString())
    }

    @Test
    fun driverLogsInAndSendsTheStoredPushToken() {
        Hawk.put("FCMTOKEN", "push-1")
        val login = standIns.login()
        waitFor { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        val driver = standIns.backend.users.first { it.id == "1" }
        // The token is stored with the bearer prefix in front of the backend's token.
        assertEquals("bearer ${driver.token}", Hawk.get("Token"))
        assertEquals("1", Gson().fromJson(Hawk.get<String>("User"), LoginResult.Data.User::class.java).id)
        assertEquals(driver.branch_id, Gson().fromJson(Hawk.get<String>("Branch"), LoginResult.Data.Branch::class.java).id)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // FCMTOKEN is emptied once the token has been sent, so the backend can then be checked.
        waitFor { Hawk.get<String>("FCMTOKEN") == "" }
        assertEquals("push-1", standIns.backend.pushTokens.single { it.user_id == "1" }.token)
    }

    @Test
    fun loginErrorsShowTheirMessages() {
        // Each row pairs a login with the message it must show, from a wrong password to an
        // account meant for another app.
        assertMessageAfter(R.string.password_is_not_correct, "791234567", "wrong")
        assertMessageAfter(R.string.account_does_not_exist, "790000000", "driver123")
        assertMessageAfter(R.string.account_pending_approval, "793456789", "driver789")
        assertMessageAfter(R.string.account_is_not_valid_for_this_app, "775551234", "customer123")
        assertMessageAfter(R.string.allFieldsAreRequired, "", "driver123")
        // Stopping the backend makes the request fail, which must show noInternet; after all these
        // failures Token is still unset.
        standIns.backend.stop()
        assertMessageAfter(R.string.noInternet, "791234567", "driver123")
        assertNull(Hawk.get("Token"))
    }
}
