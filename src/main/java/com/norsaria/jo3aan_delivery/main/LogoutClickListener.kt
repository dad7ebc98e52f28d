/*
 * On a tap of the logout item, asks for confirmation through the activity's confirmationDialog.
 * Once the user confirms, it highlights the logout item and calls logout.
 */
package com.norsaria.jo3aan_delivery.main

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.norsaria.jo3aan_delivery.R

internal class LogoutClickListener(private val activity: MainActivity): View.OnClickListener{

    override fun onClick(v: View) {
        activity.confirmationDialog(this.activity.findViewById<LinearLayout>(R.id.logout)) {
            activity.clearBg()
            // The accent background and white text mark logout as the selected item.
            activity.findViewById<LinearLayout>(R.id.logout).background = activity.resources.getDrawable(R.drawable.rounded_accent)
            activity.findViewById<TextView>(R.id.logoutText).setTextColor(activity.resources.getColor(android.R.color.white))
            activity.logout()
        }
    }
}
