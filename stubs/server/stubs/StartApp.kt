// Starts the app as a user would, under Robolectric (the host that stands in for a phone): the
// stand-in backend and socket servers with the seed data, then the launcher, pointed at them.
// Run with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.content.pm.PackageManager
import com.norsaria.jo3aan_delivery.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val backend = BackendServer()
        val socket = SocketServer()
        System.setProperty("jo3aan.api", "http://127.0.0.1:${backend.start()}/api/")
        System.setProperty("jo3aan.socket", "http://127.0.0.1:${socket.start()}")
        println("Backend on ${System.getProperty("jo3aan.api")}, socket on ${System.getProperty("jo3aan.socket")}")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(splash).lastRequestedPermission?.let { request ->
            println("The launcher asks for ${request.requestedPermissions.joinToString()}: granted")
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
            splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        println("Screen opened: ${shadowOf(splash).nextStartedActivity.component?.className}")
        socket.stop()
        backend.stop()
    }
}
