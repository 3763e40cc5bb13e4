/*
 * Stores one row per contact-and-softphone pair in a single table. Rows are only inserted, and
 * reads return them in insertion (rowid) order.
 */
package com.lanvino.common.controller.contacts.local.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The softphone (SIP) addresses given to Android contacts, in contacts.db. */
class ContactsDB(context: Context) : SQLiteOpenHelper(context, "contacts.db", null, 1) {
    data class Softphone(val contactId: String, val softphone: String)

    /**
     * There is no uniqueness constraint, so the same pair can be inserted twice.
     */
    override fun onCreate(db: SQLiteDatabase) = db.execSQL("CREATE TABLE softphone (contact_id TEXT NOT NULL, softphone TEXT NOT NULL)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Opens the database, creating it on the first start. */
    fun open() {
        // Reading writableDatabase creates the file and runs onCreate now, rather than on the
        // first query.
        writableDatabase
    }

    val allSoftphones: List<Softphone>
        get() = readableDatabase.rawQuery("SELECT contact_id, softphone FROM softphone ORDER BY rowid", null).use {
            // The list is sized from the cursor count, and each element advances the cursor once
            // before reading.
            List(it.count) { _ -> it.moveToNext(); Softphone(it.getString(0), it.getString(1)) }
        }

    fun addSoftphone(contactId: String, softphone: String) {
        writableDatabase.insert("softphone", null, ContentValues().apply { put("contact_id", contactId); put("softphone", softphone) })
    }
}
