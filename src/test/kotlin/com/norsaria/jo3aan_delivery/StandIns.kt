package com.norsaria.jo3aan_delivery

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.widget.EditText
import com.norsaria.jo3aan_delivery.accounts.LoginActivity
import com.norsaria.jo3aan_delivery.api.Socket
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.BackendServer
import stubs.SocketServer

/**
 * Test rule: starts the stand-in servers and points the app's settings at them.
 */
class StandIns : ExternalResource() {
    /**
     * Each test gets fresh servers, started in before() and stopped in after().
     */
    val backend = BackendServer()
    val socket = SocketServer(pingEveryMs = 500)

    public override fun before() {
        // start() gives the port it took. The app reads these properties for its API and socket
        // addresses.
        System.setProperty("jo3aan.api", "http://127.0.0.1:${backend.start()}/api/")
        System.setProperty("jo3aan.socket", "http://127.0.0.1:${socket.start()}")
        val app = RuntimeEnvironment.getApplication()
        // Granted up front, so screens that need location start without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Every device has one; Robolectric's starts without it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    public override fun after() {
        // Socket.mSocket is static. Its listeners come off and it is dropped, so the next test
        // does not reuse it.
        Socket.mSocket?.off()
        Socket.mSocket?.disconnect()
        Socket.mSocket = null
        socket.stop()
        backend.stop()
    }

    /** Logs in through the login screen as a driver would; gives the screen it started. */
    fun login(phone: String = "791234567", password: String = "driver123"): Activity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The number is sent as country code plus phone.
        login.findViewById<EditText>(R.id.countryCode).setText("962")
        login.findViewById<EditText>(R.id.phone).setText(phone)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<android.view.View>(R.id.login).performClick()
        return login
    }
}

/** Runs the main looper until [done] holds (the app's replies arrive on it), for at most 10 s. */
fun waitFor(done: () -> Boolean) {
    // Server replies come on other threads. The sleep gives them time before the looper is run
    // again.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
