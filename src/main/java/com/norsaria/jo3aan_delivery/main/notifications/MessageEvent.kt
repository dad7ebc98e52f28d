/*
 * Pairs an id with a status string; neither may be null.
 */
package com.norsaria.jo3aan_delivery.main.notifications

data class MessageEvent(
    val id : String ,
    val status : String
)
