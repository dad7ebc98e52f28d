/*
 * Dials the branch phone through startCall when the call-customer button is tapped, and keeps that
 * button disabled until startCall's callback runs.
 */
package com.norsaria.jo3aan_delivery.main

import android.os.Handler
import android.view.View
import android.widget.LinearLayout

import com.norsaria.jo3aan_delivery.R
import com.norsaria.jo3aan_delivery.util.startCall

internal class CallCustomerClickListener(private val activity: MainActivity): View.OnClickListener{

    override fun onClick(v: View) {
        activity.findViewById<LinearLayout>(R.id.callCustomer).isEnabled = false
        startCall(activity, activity.branch?.phone_number
                ?: "123") {
            activity.runOnUiThread {
                // The button is re-enabled 750 ms after the callback, posted on the main looper.
                Handler().postDelayed({ activity.findViewById<LinearLayout>(R.id.callCustomer).isEnabled = true }, 750)
            }
        }
    }
}
