/*
 * Keeps one shared Socket.IO client in the companion object and, on construction, sets up its
 * connection events and reports the stored location. The constructor gets the client from
 * getInstance, which creates it lazily for the configured address. If the client is not yet
 * connected, the constructor attaches handlers and connects; if it is already connected, it only
 * emits a location. On connect, it emits the user id from the Hawk-stored User JSON and then a
 * location. On disconnect, reconnect attempt or connect error, it tears the client down through
 * disconnect and builds a new Socket once a host name resolves.
 */
package com.norsaria.jo3aan_delivery.api

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.norsaria.jo3aan_delivery.accounts.model.LoginResult
import com.orhanobut.hawk.Hawk
import io.socket.client.IO
import java.net.InetAddress
import java.net.URI

class Socket(val context: Context) {
    init {
        val mSocket = getInstance()
        mSocket?.let { mSocket ->
            Log.e("jo3ann result : ", "socket connection state : ${mSocket.connected()}")

            // Old handlers are removed first, so building a new Socket over the same unconnected
            // client does not stack a second set of listeners.
            if (!mSocket.connected()) {
                Socket.mSocket?.off("connect")
                Socket.mSocket?.off("disconnect")
                Socket.mSocket?.off("connect_error")
                Socket.mSocket?.off("ping1")
                Socket.mSocket?.off("reconnect_attempt")
                Log.e("jo3ann result : ", "socket not connected")

                mSocket.on("connect") {
                    Log.e("jo3ann result : ", "connected")
                    // The payload is a hand-built JSON string holding the id parsed from the
                    // stored User entry.
                    Socket.mSocket?.emit("send_user_info", "{\"user_id\":\"${Gson().fromJson(Hawk.get("User",""), LoginResult.Data.User::class.java).id}\"}")
                    sendLocation()

                }.on("ping1") {
                    Log.e("jo3ann result : ", "ping1")
                    Socket.mSocket?.emit("pong1")

                }.on("reconnect_attempt") {
                    // Drop the current connection and rebuild it once the network is reachable
                    disconnect()
                    isInternetAvailable {
                        Socket(context)
                    }
                    Log.e("jo3ann result : ", "EVENT_RECONNECT_ATTEMPT")
                }
                    .on("disconnect") {
                        // disconnect clears the shared client, so the Socket built next gets a
                        // fresh one from getInstance.
                        disconnect()
                        isInternetAvailable {
                            Socket(context)
                        }
                        Log.e("jo3ann result : ", "EVENT_DISCONNECT")
                    }
                    .on("connect_error") {
                        Log.e("jo3ann result : ", Gson().toJson(it))
                        disconnect()
                        isInternetAvailable {
                            Socket(context)
                        }
                    }

                mSocket.connect()


            } else {
                sendLocation()
                    Log.e("jo3ann result : ", "socket connected before")
            }
        }
    }


    /**
     * Reads the User, Lat and Long entries from Hawk on each call and sends them as JSON on the
     * move event; nothing is sent while the shared client is null.
     */
    fun sendLocation() {
        Log.e("jo3ann result : ", "sendLocation ++ lat:  ${Hawk.get<Double>("Lat")}  long: ${Hawk.get<Double>("Long")}")
        val locationFromProvider = LocationFromProvider(
                Gson().fromJson(Hawk.get("User",""), LoginResult.Data.User::class.java).id,
                Hawk.get<Double>("Lat").toString(),
                Hawk.get<Double>("Long").toString()

        )
        mSocket?.emit("move", Gson().toJson(locationFromProvider))

    }

    fun isInternetAvailable(funResult: () -> Unit) {

        try {

            // Resolves the default host unless the setting is present, in which case it resolves
            // the host of the configured address. The look-up blocks the calling thread, and any
            // exception is swallowed, so the callback runs only when resolution returns.
            val ipAddr: InetAddress = InetAddress.getByName(if (System.getProperty(SETTING) == null) "google.com" else URI(address).host)
            if (ipAddr.equals("")) {

            } else {
                funResult()
            }

        } catch (e: Exception) {

        }
    }


    /**
     * Besides removing listeners, this closes the client and clears the shared reference, so the
     * next getInstance creates a new client.
     */
    fun disconnect() {
        mSocket?.off("connect")
        mSocket?.off("disconnect")
        mSocket?.off("connect_error")
        mSocket?.off("result_store_client_info")
        mSocket?.off("provider_order_created")
        mSocket?.off("provider_order_updated")
        mSocket?.off("provider_customer_order_canceled")
        mSocket?.off("ping1")
        mSocket?.disconnect()
        mSocket = null
    }
    /**
     * Emits the same move payload as sendLocation.
     */
    fun provider_notify_user() {
        Log.e("jo3ann result : ", "provider_notify_user  ++ lat:  ${Hawk.get<Double>("Lat")}  long: ${Hawk.get<Double>("Long")}")
        val locationFromProvider = LocationFromProvider(
                Gson().fromJson(Hawk.get("User",""), LoginResult.Data.User::class.java).id,
                Hawk.get<Double>("Lat").toString(),
                Hawk.get<Double>("Long").toString()

        )
        mSocket?.emit("move", Gson().toJson(locationFromProvider))

    }

    private fun getInstance(): io.socket.client.Socket? {
        if (mSocket == null) {
            val options: IO.Options = IO.Options()
            // Timeout of 30000 ms, that is 30 seconds.
            options.timeout = 30000
            mSocket = IO.socket(address, options)
        }
        return mSocket
    }

    companion object {
        /**
         * Shared by every Socket instance; null means the next getInstance builds a new client.
         */
        internal var mSocket: io.socket.client.Socket? = null

        /** The setting that points the socket (and its reachability look-up) at another server. */
        private const val SETTING = "jo3aan.socket"
        /**
         * Read on each access, so a changed system property affects the next client created and
         * the next look-up.
         */
        private val address get() = System.getProperty(SETTING, "http://socket.delivery.example:3000")
    }
}
