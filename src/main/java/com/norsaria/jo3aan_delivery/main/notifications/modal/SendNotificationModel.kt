/*
 * Holds a device token, type and id; locale defaults to Hawk's stored "Lang" value at
 * construction, else "en".
 */
package com.norsaria.jo3aan_delivery.main.notifications.modal

import com.orhanobut.hawk.Hawk

data class SendNotificationModel(val token: String,
                                 val device_type: String = "ANDROID",
                                 val device_id: String,
                                 val locale: String? = Hawk.get("Lang","en"))
