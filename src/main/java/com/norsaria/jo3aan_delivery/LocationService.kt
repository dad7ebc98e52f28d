package com.norsaria.jo3aan_delivery

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.IBinder
import android.provider.Settings
import com.norsaria.jo3aan_delivery.util.NotificationUtil

/**
 * Tracks the driver while a trip has orders: runs in the foreground and hands every GPS fix to
 * MyLocationListener, which shares it.
 */
class LocationService : Service() {

    /**
     * The same instance is registered in onCreate and removed in onDestroy; a new instance would
     * never be removed.
     */
    private val listener = MyLocationListener()

    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission")
    override fun onCreate() {
        super.onCreate()
        // Set while the service lives; onDestroy clears it.
        service = this
        // Foreground before updates start, so tracking runs with its notification shown; a fix is
        // then passed on only after 5000 ms and at least 5 m from the last one.
        startForeground(
            NOTIFICATION_ID,
            NotificationUtil.getNormalForeground(this, NOTIFICATION_ID, getString(R.string.app_name), getString(R.string.tracking), null, false, null)
        )
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 5f, listener)
    }

    /**
     * Tells the driver that GPS is off; the notification opens the location settings.
     */
    fun showGpsOffNotification() {
        // The intent is immutable, as Android 12 and later require a mutability flag on a
        // PendingIntent.
        NotificationUtil.showPermissionNotification(
            this,
            PendingIntent.getActivity(this, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE)
        )
    }

    override fun onDestroy() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(listener)
        service = null
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 1001
        var service: LocationService? = null
    }
}
