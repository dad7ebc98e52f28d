/*
 * Robolectric tests of the app's background parts: push messages turned into notifications and
 * MessageEvents, the push token, LocationService sharing GPS fixes and warning when GPS is off,
 * the Socket's driver and position messages, and the local database rows. The standIns rule runs
 * around each test, and its backend and socket are read to see what the app sent. reset clears
 * static fields that would otherwise carry a fix, a service or a socket from one test into the
 * next, then registers the test on EventBus so posted events land in events. Tests that need a
 * driver call loggedIn first.
 */
package com.norsaria.jo3aan_delivery

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import com.google.gson.Gson
import com.norsaria.jo3aan_delivery.api.Socket
import com.norsaria.jo3aan_delivery.db.DatabaseHelper
import com.norsaria.jo3aan_delivery.db.LocalUser
import com.norsaria.jo3aan_delivery.main.notifications.MessageEvent
import com.norsaria.jo3aan_delivery.main.notifications.MyFirebaseMessagingService
import com.norsaria.ma3aak.Events
import com.orhanobut.hawk.Hawk
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    /**
     * Its socket's positions, users and pongs are read below as what the app sent.
     */
    @get:Rule
    val standIns = StandIns()

    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * Filled in posting order by onMessageEvent, so tests compare it as an ordered list.
     */
    private val events = mutableListOf<MessageEvent>()

    @Subscribe
    fun onMessageEvent(event: MessageEvent) {
        events += event
    }

    @Before
    fun reset() {
        // These companion fields live as long as the JVM, which Robolectric shares between tests.
        MyLocationListener.lastLocation = null
        LocationService.service = null
        // off() removes the old socket's handlers before it is dropped, so it reacts to nothing
        // more.
        Socket.mSocket?.off()
        Socket.mSocket = null
        EventBus.getDefault().register(this)
    }

    @After
    fun stop() {
        EventBus.getDefault().unregister(this)
        Socket.mSocket?.off() // no reconnect when the rule disconnects it
    }

    private fun loggedIn() {
        standIns.login()
        // Login finishes asynchronously, so the test waits until Hawk holds the User entry.
        waitFor { Hawk.contains("User") }
    }

    /**
     * Puts each pair into the data bundle as a string and hands the message to onMessageReceived
     * as a delivered push would.
     */
    private fun push(service: MyFirebaseMessagingService, vararg data: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun pushMessagesNotifyAndPostTheirEvents() {
        loggedIn()
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // A NEW_ORDER_ASSIGNED push for entity 101 must notify under id 101, on the channel
        // checked below, with a single show action.
        push(service, "sub_type" to "NEW_ORDER_ASSIGNED", "entity_id" to "101", "status" to "ASSIGNED",
            "title" to "New order", "body" to "Order 101")
        val order = notifications.getNotification(101)
        assertEquals("Jo3aan_del_channel_1", order.channelId)
        assertEquals("New order", title(order))
        assertEquals(app.getString(R.string.show), order.actions.single().title)
        // One push posts two events in this order: new_order, then the order's status.
        assertEquals(listOf(MessageEvent("101", "new_order"), MessageEvent("101", "ASSIGNED")), events)

        events.clear()
        // The ready push posts reload with its entity id, the cancel posts its status;
        // by_user_name becomes each notification's title.
        push(service, "sub_type" to "ORDERS_READY_TO_START_TRIP", "entity_id" to "7", "status" to "READY", "by_user_name" to "Branch")
        push(service, "sub_type" to "ORDER_CANCELED", "entity_id" to "102", "status" to "CANCELED", "by_user_name" to "Branch")
        assertEquals(listOf(MessageEvent("7", "reload"), MessageEvent("102", "CANCELED")), events)
        // Rotating ids: the first is 2, then 3.
        assertEquals("Branch", title(notifications.getNotification(2)))
        assertEquals("Branch", title(notifications.getNotification(3)))
    }

    @Test
    fun pushesAreDroppedWithoutDriverOrWithNotificationsOff() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val order = arrayOf("sub_type" to "NEW_ORDER_ASSIGNED", "entity_id" to "101", "status" to "ASSIGNED")
        // This push comes before login; the next two come after IsNotification is set false. None
        // may notify or post an event.
        push(service, *order)
        loggedIn()
        Hawk.put("IsNotification", false)
        push(service, *order)
        push(service, "sub_type" to "ORDER_UPDATED", "entity_id" to "101", "status" to "UPDATED")
        assertEquals(0, notifications.size())
        assertEquals(listOf<MessageEvent>(), events)
    }

    @Test
    fun newTokenStoresWhatFirebaseGives() {
        // Android creates the manifest's providers before the app; Robolectric leaves that to the test.
        Robolectric.buildContentProvider(FirebaseInitProvider::class.java).create()
        // The project id comes from the app's Firebase options, so this shows the provider ran and
        // Firebase is set up.
        assertEquals("jo3aan-placeholder", FirebaseApp.getInstance().options.projectId)
        // An old value is stored first so the final assert proves it was replaced.
        Hawk.put("FCMTOKEN", "old")
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onNewToken("token-from-fcm")
        // Offline the instance id has no token yet: the one handed over is stored.
        assertNull(FirebaseInstanceId.getInstance().token)
        assertEquals("token-from-fcm", Hawk.get<String>("FCMTOKEN"))
    }

    @Test
    fun locationServiceSharesFixesAndWarnsWhenGpsIsOff() {
        loggedIn()
        // Each sound lasts 100 ms; its player is kept to see that it is released.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every MediaPlayer the code creates is added here as it is built.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        // create() runs onCreate, which starts the foreground notification and asks for GPS
        // updates every 5 s or 5 m.
        val controller = Robolectric.buildService(LocationService::class.java).create()
        val foreground = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.app_name), title(foreground))
        // test() subscribes a recording observer; values() later lists what was shared.
        val shared = Events.eventProviderChangeLocation().test()
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        val fix = Location(GPS_PROVIDER).apply {
            // Both timestamps are the current ones, so the fix counts as fresh.
            latitude = 31.95; longitude = 35.91; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        locations.simulateLocation(fix)
        // The fix reaches the socket under driver id 1 with lat and long as strings, and Hawk
        // keeps the longitude as a Double.
        waitFor { standIns.socket.positions["1"] != null }
        assertEquals("31.95", standIns.socket.positions["1"]!!.lat)
        assertEquals("35.91", standIns.socket.positions["1"]!!.long)
        assertEquals(35.91, Hawk.get<Double>("Long"), 0.0)
        // The same fix again: LocationManager drops it (under 5 m), and so does the listener when handed it.
        locations.simulateLocation(Location(fix))
        MyLocationListener().onLocationChanged(Location(fix))
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one value was shared, as LatLng JSON, so neither copy of the fix was shared
        // again.
        assertEquals(LatLng(31.95, 35.91), Gson().fromJson(shared.values().single(), LatLng::class.java))
        shared.dispose()

        locations.setProviderEnabled(GPS_PROVIDER, false)
        shadowOf(Looper.getMainLooper()).idle()
        // Turning GPS off must raise notification 1002 with the title given here.
        assertEquals("تم ايقاف التتبع (gps)", title(notifications.getNotification(1002)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Idling 200 ms covers both 100 ms sounds; both players in END shows each was released
        // after playing.
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END), players.map { it.state })
        // destroy removes the location updates and clears LocationService.service.
        controller.destroy()
    }

    @Test
    fun socketSendsDriverAndPositionAnswersPingAndReconnects() {
        loggedIn()
        Hawk.put("Lat", 31.9)
        // The stored position is what the socket sends first, so the wait below looks for latitude
        // 31.9.
        Hawk.put("Long", 35.9)
        // Only the constructor is called; connecting and sending follow from it.
        Socket(app)
        waitFor { standIns.socket.positions["1"]?.lat == "31.9" && standIns.socket.pongs.get() > 0 }
        // users maps each connection key to a driver id: here one connection, for driver 1.
        assertEquals(listOf("1"), standIns.socket.users.values.toList())

        val first = standIns.socket.users.keys.toSet()
        standIns.socket.positions.clear()
        standIns.socket.disconnectAll()
        // A connection key not seen before and a fresh position show that the socket reconnected
        // and sent its data again.
        waitFor { standIns.socket.users.keys.any { it !in first } && standIns.socket.positions["1"] != null }
    }

    @Test
    fun localStoreKeepsOrdersStaticAndUserRows() {
        // Clearing the static cached database makes this helper open its own instead of one left
        // by an earlier test.
        DatabaseHelper.db_writableDatabase = null
        val db = DatabaseHelper(app)
        db.AddOrder("101", "c1")
        db.AddOrder("101", "c1")
        db.AddOrder("102", "c2")
        // Adding the same order twice keeps two rows.
        assertEquals(listOf("101", "101", "102"), db.getOrders().mapNotNull { it.orderId }.sorted())
        db.closeOrder("101")
        // closeOrder removes both rows of 101 and leaves 102 with its customer.
        assertEquals(listOf("102" to "c2"), db.getOrders().map { it.orderId to it.customerId })

        db.addStatic("s1", "1")
        assertEquals(true, db.getStatic()!!.state)
        db.deleteStatic()
        assertNull(db.getStatic())

        // With no user row yet, the location and language updates have nothing to change, so
        // getLocalUser stays null.
        db.addChangeUserLocation("1", 31.9, 35.9)
        db.updateUserLang("1", "en")
        assertNull(db.getLocalUser())
        // A row is inserted directly so the updates below have a row to change; the state value
        // "1" reads back as true.
        db.writableDatabase.insert(LocalUser.TABLE_NAME, null, ContentValues().apply {
            put(LocalUser.c_id, "1"); put(LocalUser.c_state, "1"); put(LocalUser.c_token, "t"); put(LocalUser.c_lang, "ar")
        })
        db.addChangeUserLocation("1", 31.9, 35.9)
        db.updateUserLang("1", "en")
        val user = db.getLocalUser()!!
        assertEquals(listOf<Any?>("1", true, 31.9, 35.9, "t", "en"),
            listOf(user.id, user.state, user.latLocation, user.longLocation, user.token, user.lang))
        db.deleteUserState("1")
        // After deleteUserState, getLocalUser returns null again.
        assertNull(db.getLocalUser())
    }
}
