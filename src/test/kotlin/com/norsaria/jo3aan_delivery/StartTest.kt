/*
 * Checks where the launcher goes. SplashActivity asks for fine location and finishes, then opens
 * login when no driver is stored or the main screen when one is. launch() answers only when a
 * request was made, because a granted permission stays granted for later launches in the same
 * test.
 */
package com.norsaria.jo3aan_delivery

import android.Manifest
import android.content.pm.PackageManager
import com.norsaria.jo3aan_delivery.accounts.LoginActivity
import com.norsaria.jo3aan_delivery.main.MainActivity
import com.norsaria.jo3aan_delivery.splash.SplashActivity
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /** Starts the launcher, answers the location permission if it asks, and gives the app screen it opens. */
    private fun launch(grant: Boolean = true): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(splash).lastRequestedPermission?.let { request ->
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0])
            if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
            val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            // Robolectric shows no dialog, so the answer is passed to the activity by hand.
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity?.component?.className
    }

    @Test
    fun launcherOpensLoginWithoutDriverAndMainWithOne() {
        // When the permission is refused, the splash screen still finishes but opens nothing.
        assertNull("refused: nothing opens", launch(grant = false))
        assertEquals(LoginActivity::class.java.name, launch())
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertNotNull(login.findViewById(R.id.login))

        // A user stored in Hawk is enough for the launcher to open the main screen.
        Hawk.put("User", "{\"id\":\"1\",\"name\":\"Driver\"}")
        assertEquals(MainActivity::class.java.name, launch())
    }
}
