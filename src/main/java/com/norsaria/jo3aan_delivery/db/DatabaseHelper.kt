/*
 * Stores the local user, one flag row and a list of order ids in an SQLite database built from the
 * table definitions in LocalUser, Orders and StaticValue. Callers get one shared helper through
 * getHelper. Every read, insert, update and delete goes through a companion-level database handle,
 * which each method fills on first use. Readers walk a cursor into model objects, log and swallow
 * errors, and close the cursor; the user and flag readers return only the first row. Nothing is
 * migrated: a version change drops all three tables.
 */
package com.norsaria.jo3aan_delivery.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import com.google.gson.Gson

import java.util.UUID

class DatabaseHelper(val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {

        /**
         * One helper per process; the first Context passed to getHelper is kept and later ones are
         * ignored.
         */
        private var instance: DatabaseHelper? = null
        private var DATABASE_NAME = "ma3aak_db"
        /**
         * Raising this makes onUpgrade run, which discards every stored row.
         */
        private var DATABASE_VERSION = 1

        /**
         * Synchronized so that two threads calling at once cannot each build their own helper.
         */
        @Synchronized
        fun getHelper(context: Context): DatabaseHelper {
            if (instance == null)
                instance = DatabaseHelper(context)
            return instance!!
        }

        /**
         * Handle shared by all methods; most set it only when it is null, while addStatic and
         * AddOrder reassign it on each call.
         */
        var db_writableDatabase: SQLiteDatabase? = null
    }

    override fun onCreate(db: SQLiteDatabase) {
        Log.e("ma3aak", "db created")
        db.execSQL(Orders.CREATE_TABLE)
        db.execSQL(LocalUser.CREATE_TABLE)
        db.execSQL(StaticValue.CREATE_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Log.e("ma3aak", "db upgrade")

        // Tables are dropped rather than altered, so an upgrade loses all orders, the user row and
        // the flag.
        db.execSQL("DROP TABLE IF EXISTS " + Orders.TABLE_NAME)
        db.execSQL("DROP TABLE IF EXISTS " + LocalUser.TABLE_NAME)
        db.execSQL("DROP TABLE IF EXISTS " + StaticValue.TABLE_NAME)

        // Create tables again
        onCreate(db)
    }

    fun getStatic(): StaticValue? {
        var list: MutableList<StaticValue> = mutableListOf()
        // Select All Query
        if (db_writableDatabase == null) {
            db_writableDatabase = this.writableDatabase
        }

        val selectQuery = "SELECT  * FROM " + StaticValue.TABLE_NAME + " "
        // A null cursor ends the call with null before any row is read.
        var cursor: Cursor? = db_writableDatabase?.rawQuery(selectQuery, null) ?: return null
        try {
            if (cursor?.moveToFirst() == true) {
                do {

                    val file = StaticValue().apply {
                        id = cursor.getString(cursor.getColumnIndex(StaticValue.c_id))
                        // The column is TEXT, so only the exact string "1" reads as true; a row
                        // stored with addStatic(id, "true") comes back false.
                        state = cursor.getString(cursor.getColumnIndex(StaticValue.c_state)) == "1"
                    }
                    list.add(file)

                } while (cursor.moveToNext())
            }
            SQLiteDatabase.releaseMemory()
        } catch (e: Throwable) {
            try {
                Log.e("cursor errors : ", e?.message)
            } catch (e: Throwable) {

            }
        }
        cursor?.close()
        // An empty table gives null; with several rows, only the first row the cursor returns is
        // used.
        return list?.firstOrNull()
    }

    /**
     * id is the primary key, so inserting an existing id is rejected by insert, which returns -1
     * rather than throwing; call deleteStatic first to replace the row.
     */
    fun addStatic(id: String, state: String) {
        db_writableDatabase = this.writableDatabase
        val values = ContentValues()
        values.put(StaticValue.c_id, id) // id
        values.put(StaticValue.c_state, state)// state


        // Inserting Row
        db_writableDatabase?.insert(StaticValue.TABLE_NAME, null, values)
        SQLiteDatabase.releaseMemory()
    }

    fun deleteStatic() {
        if (db_writableDatabase == null)
            db_writableDatabase = this.writableDatabase
        db_writableDatabase?.execSQL("delete from " + StaticValue.TABLE_NAME);
        SQLiteDatabase.releaseMemory()
    }

    fun getLocalUser(): LocalUser? {
        var list: MutableList<LocalUser> = mutableListOf()
        // Select All Query
        if (db_writableDatabase == null) {
            db_writableDatabase = this.writableDatabase
        }

        val selectQuery = "SELECT  * FROM " + LocalUser.TABLE_NAME + " "
        var cursor: Cursor? = db_writableDatabase?.rawQuery(selectQuery, null) ?: return null
        try {
            if (cursor?.moveToFirst() == true) {
                do {

                    val file = LocalUser().apply {
                        id = cursor.getString(cursor.getColumnIndex(LocalUser.c_id))
                        state = cursor.getString(cursor.getColumnIndex(LocalUser.c_state)) == "1"
                        // Lat and long are stored as text. A null column falls back to "0.0",
                        // giving 0.0, while non-numeric text throws, is caught below and drops
                        // that row.
                        latLocation = (cursor.getString(cursor.getColumnIndex(LocalUser.c_lat)) ?: "0.0").toDouble()
                        longLocation = (cursor.getString(cursor.getColumnIndex(LocalUser.c_long)) ?: "0.0").toDouble()
                        token = cursor.getString(cursor.getColumnIndex(LocalUser.c_token))
                        lang = cursor.getString(cursor.getColumnIndex(LocalUser.c_lang))
                    }
                    list.add(file)

                } while (cursor.moveToNext())
            }
            SQLiteDatabase.releaseMemory()
        } catch (e: Throwable) {
            try {
                Log.e("cursor errors : ", e?.message)
            } catch (e: Throwable) {

            }
        }
        cursor?.close()
        return list?.firstOrNull()
    }


    /**
     * Only an existing row whose id matches is changed; update inserts nothing, so with no match
     * no change is made. The where clause uses Orders.c_id, whose value "id" is the same as
     * LocalUser.c_id.
     */
    fun addChangeUserLocation(id: String, latLocation: Double, longLocation: Double) {

        if (db_writableDatabase == null) {
            db_writableDatabase = this.writableDatabase
        }
        // Update Row
        val values = ContentValues()
        values.put(LocalUser.c_id, id)
        values.put(LocalUser.c_lat, latLocation.toString())
        values.put(LocalUser.c_long, longLocation.toString())
        db_writableDatabase?.update(LocalUser.TABLE_NAME, values, Orders.c_id + " = ?", arrayOf(id.toString()))
        SQLiteDatabase.releaseMemory()
    }
    /**
     * Same matching rule as addChangeUserLocation: only an existing row with this id changes.
     */
    fun updateUserLang(id: String, lang: String) {

        if (db_writableDatabase == null) {
            db_writableDatabase = this.writableDatabase
        }
        // Update Row
        val values = ContentValues()
        values.put(LocalUser.c_id, id)
        values.put(LocalUser.c_lang, lang)
        db_writableDatabase?.update(LocalUser.TABLE_NAME, values, Orders.c_id + " = ?", arrayOf(id.toString()))
        SQLiteDatabase.releaseMemory()
    }

    fun deleteUserState(id: String) {
        if (db_writableDatabase == null) {
            db_writableDatabase = this.writableDatabase
        }
        db_writableDatabase?.delete(LocalUser.TABLE_NAME, LocalUser.c_id + " = ?", arrayOf(id))
        SQLiteDatabase.releaseMemory()
    }

    /**
     * Each call gets a fresh UUID as its primary key, so adding the same order id twice keeps two
     * rows; closeOrder removes both because it deletes by orderId.
     */
    fun AddOrder(id: String, customerId: String) {
        Log.e("ma3aak", "db AddOrder")
        db_writableDatabase = this.writableDatabase
        val values = ContentValues()
        val uniqueId = UUID.randomUUID().toString() //generate unique uuid
        values.put(Orders.c_id, uniqueId) // id
        values.put(Orders.c_orderId, id)// orderId
        values.put(Orders.c_customerId, customerId)// customerId


        // Inserting Row
        db_writableDatabase?.insert(Orders.TABLE_NAME, null, values)
        SQLiteDatabase.releaseMemory()
    }

    fun getOrders(): List<Orders> {
        Log.e("ma3aak", "db getOpenedOrders")
        var list: MutableList<Orders> = mutableListOf()
        // Select All Query
        if (db_writableDatabase == null) {
            db_writableDatabase = this.writableDatabase
        }
        val selectQuery = "SELECT * FROM " + Orders.TABLE_NAME
        var cursor: Cursor? = null
        cursor = db_writableDatabase?.rawQuery(selectQuery, null)
        // A null cursor yields an empty list, never null.
        if (cursor == null)
            return list
        try {
            Log.e("getOpenedOrders cursor", cursor.count.toString())
            if (cursor.moveToFirst()) {
                do {

                    val file = Orders().apply {
                        id = cursor.getString(cursor.getColumnIndex(Orders.c_id))//uniqueId
                        orderId = cursor.getString(cursor.getColumnIndex(Orders.c_orderId))
                        customerId = cursor.getString(cursor.getColumnIndex(Orders.c_customerId))
                    }
                    list.add(file)

                } while (cursor.moveToNext())
            }
            SQLiteDatabase.releaseMemory()
        } catch (e: Throwable) {

            try {
                Log.e("cursor errors : ", e?.message)

            } catch (e: Throwable) {

            }

        } finally {
            // Runs on success and on failure alike, so the cursor is closed even when reading
            // throws.
            Log.e("cursor finally : ", Gson().toJson(list))
            if (cursor != null) {
                cursor.close()
            }
        }
        return list
    }


    fun closeOrder(id: String) {
        Log.e("ma3aak", "db closeOrder")
        if (db_writableDatabase == null) {
            db_writableDatabase = this.writableDatabase
        }
        // Matches orderId, not the generated id, so every row for that order is removed.
        db_writableDatabase?.delete(Orders.TABLE_NAME, Orders.c_orderId + " = ?", arrayOf(id))
        SQLiteDatabase.releaseMemory()
    }

}
