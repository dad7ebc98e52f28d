/*
 * Carries one notification's data entirely as strings: sender and recipient ids, names and images,
 * display text, icon, vibrate and sound settings, type, entity reference, badge and update time.
 */
package com.norsaria.jo3aan_delivery.main.notifications

data class NotificationBody(
    val status: String,
    val by_user_id: String,
    val by_user_name:String,
    val by_user_image: String,
    val to_user_id: String,
    val to_user_name:String,
    val to_user_image: String,
    val title: String,
    val content_title: String,
    val body: String,
    val icon: String,
    val vibrate: String,
    val sound: String,
    val notId: String,
    val notify_type:String,
    val sub_type: String,
    val entity_id: String,
    val entity_type: String,
    val badge:String,
    val update_at: String
)
