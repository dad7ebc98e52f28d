/*
 * Handles location updates. Each fix is stored in the shared companion fields. Only when it
 * differs from the last reported position, and a LocationService instance exists, is it broadcast
 * as JSON to EventsBroadcastReceiver, saved to Hawk under "Lat" and "Long", and sent through
 * Socket.provider_notify_user. Any Throwable thrown along the way is caught and logged as JSON.
 * Disabling the "gps" provider asks the service to show its GPS-off notification.
 */
package com.norsaria.jo3aan_delivery

import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.norsaria.jo3aan_delivery.api.Socket
import com.orhanobut.hawk.Hawk

class MyLocationListener : LocationListener {

    override fun onLocationChanged(loc: Location?) {
        try {

            Log.e("jo3ann result : ", "socket connect bg : ")

            loc?.let {

                // location is overwritten on every fix, even an unchanged one, so it always holds
                // the newest position.
                location = LatLng(loc.latitude, loc.longitude)

                // Only notify when the position differs from the last reported one
                if (lastLocation?.latitude != location?.latitude || lastLocation?.longitude != location?.longitude) {
                    // lastLocation is updated before the service check. A fix that arrives while
                    // LocationService.service is null is therefore marked as reported, and the
                    // same position arriving again is not sent.
                    lastLocation = location

                    Log.e("test", "test location change")
                    Log.e("test", "location location" + location?.latitude + "  " + location?.longitude)

                    Log.e("jo3ann result : ", "onLocationChanged")
                    LocationService.service?.let { context ->
                        Log.e("jo3ann result : ", "notify ui")

                        context.applicationContext?.apply {

                            // This explicit intent targets EventsBroadcastReceiver, and its action
                            // and "Data" extra must match the strings that receiver compares
                            // against.
                            val intent = Intent(this, EventsBroadcastReceiver::class.java)
                            intent.action = "changeLocation"
                            intent.putExtra("Data", Gson().toJson(location))
                            sendBroadcast(intent)

                            Log.e("jo3ann result : ", "notify users - successfully")
                        }
                        Log.e("jo3ann result : ", "notify users")

                        // The raw coordinates are written to Hawk before the Socket is created and
                        // notified.
                        Hawk.put("Lat", loc.latitude)
                        Hawk.put("Long", loc.longitude)
                        Socket(context).provider_notify_user()
                        Log.e("ma3ak result : ", "provider_notify_user : $loc")
                    }

                } else {
                    Log.e("test", "test location not change")
                    Log.e("test", "last location" + lastLocation?.latitude + "  " + lastLocation?.longitude)
                    Log.e("test", "location location" + location?.latitude + "  " + location?.longitude)


                }
            }

        } catch (ex: Throwable) {
            // Catching Throwable means failures from the broadcast or the socket call stop here
            // and are only logged, so the listener keeps receiving updates.
            Log.e("jo3ann error : ", Gson().toJson(ex))
        }
    }

    override fun onProviderDisabled(provider: String?) {
        Log.e("test20", provider)
        if (provider == "gps") {
            LocationService.service?.showGpsOffNotification()
        }
    }

    override fun onProviderEnabled(provider: String?) {
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    /**
     * These are companion fields, so they are shared by all listener instances, and the change
     * check compares against the last position reported by any of them.
     */
    companion object {
        var lastLocation: LatLng? = null
        var location: LatLng? = null
    }
}
