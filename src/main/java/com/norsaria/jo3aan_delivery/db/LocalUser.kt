/*
 * Models the single local user row and names the user_table columns and the create statement that
 * DatabaseHelper runs.
 */
package com.norsaria.jo3aan_delivery.db

import java.util.UUID

class LocalUser(
        var id: String = UUID.randomUUID().toString(),//userId
        var state: Boolean?= false,
        var latLocation: Double = 0.0,
        var longLocation: Double = 0.0,
        var token: String = "",
        var lang: String = "ar"
) {
    companion object {
        val TABLE_NAME = "user_table"
        val c_id = "id"//userId
        val c_state = "state"
        val c_lat = "lat"
        val c_long= "long"
        val c_token= "c_token"
        val c_lang= "c_lang"

        /**
         * All columns are TEXT, so state, lat and long are stored as strings and converted when
         * read.
         */
        val CREATE_TABLE = ("CREATE TABLE "
                + TABLE_NAME + "(" + c_id + " TEXT PRIMARY KEY," + c_state + " TEXT," + c_lat + " TEXT," + c_long +" TEXT," + c_token +" TEXT,"+ c_lang+" TEXT)")
    }
}
