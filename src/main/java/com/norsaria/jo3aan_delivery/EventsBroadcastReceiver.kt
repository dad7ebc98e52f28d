/*
 * Receives broadcasts with the action "changeLocation" and passes their "Data" string extra to
 * Events.notifyProviderChangeLocation. It ignores every other action and a null intent.
 */
package com.norsaria.jo3aan_delivery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norsaria.ma3aak.Events

class EventsBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        if (intent.action == "changeLocation") {
            val data = intent.getStringExtra("Data")
            Events.notifyProviderChangeLocation(data)
        }
    }
}
