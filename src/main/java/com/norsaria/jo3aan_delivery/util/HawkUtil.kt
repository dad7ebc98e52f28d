/*
 * Key names for stored values such as the user, tokens, branch, coordinates, language and
 * notification settings.
 */
package com.norsaria.jo3aan_delivery.util

object HawkUtil {

    const val User = "User"

    const val Notification = "FCMTOKEN"

    const val Token = "Token"
    const val Branch = "Branch"

    const val Long = "Long"
    const val Lat = "Lat"

    const val IsNotification = "IsNotification"

    const val Lang = "Lang"
    const val NotifyId = "NotifyId"
}
