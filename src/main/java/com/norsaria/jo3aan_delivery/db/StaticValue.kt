/*
 * Models a single flag row with its static_table column names and create statement; state is kept
 * as TEXT and reads as true only for "1".
 */
package com.norsaria.jo3aan_delivery.db

import java.util.UUID

class StaticValue(
        var id: String = UUID.randomUUID().toString(),
        var state: Boolean?= false
) {
    companion object {
        val TABLE_NAME = "static_table"
        val c_id = "id"
        val c_state = "state"

        val CREATE_TABLE = ("CREATE TABLE "
                + TABLE_NAME + "(" + c_id + " TEXT PRIMARY KEY," + c_state + " TEXT)")
    }
}
