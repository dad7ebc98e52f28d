/*
 * Holds the data part of a server reply: a result string plus optional meta, list and order
 * payloads.
 */
package com.norsaria.jo3aan_delivery.api.base

import com.norsaria.jo3aan_delivery.main.modal.OrderList

class DataReplay(
    val result: String,
    val meta: Any? = null,
    val list: Any? = null,
    val orders: MutableList<OrderList.Data.Order>? = null
)
