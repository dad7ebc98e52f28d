/*
 * Models one stored order reference and names the orders_table columns and its create statement.
 */
package com.norsaria.jo3aan_delivery.db

import java.util.UUID

/**
 * id is the row's own UUID key, separate from orderId, which DatabaseHelper uses for deletes.
 */
class Orders(
        var id: String = UUID.randomUUID().toString(),
        var orderId: String?= null,
        var customerId: String?= null
) {
    companion object {
        val TABLE_NAME = "orders_table"
        val c_id = "id"//unique
        val c_orderId = "orderId"//orderId
        val c_customerId = "customerId"


        // Table Create Statements
        val CREATE_TABLE = ("CREATE TABLE "
                + TABLE_NAME + "(" + c_id + " TEXT PRIMARY KEY," + c_orderId + " TEXT," + c_customerId + " TEXT" +")")
    }
}
