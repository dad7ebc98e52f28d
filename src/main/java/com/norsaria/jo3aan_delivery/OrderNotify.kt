/*
 * Holds a notification id together with its data string.
 */
package com.norsaria.jo3aan_delivery

class OrderNotify(val notify_id: String, val data: String)
