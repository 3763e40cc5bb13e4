package com.lanvino.common.controller.contacts.local.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's own contact data: the softphone (SIP) addresses given to Android contacts, in the
 * softphone table of contacts.db.
 */
class ContactsDB(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    data class Softphone(val id: Long, val contactId: String, val softphone: String)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE_SOFTPHONE ($COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "$COLUMN_CONTACT_ID TEXT NOT NULL, $COLUMN_SOFTPHONE TEXT NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Opens the database, creating the table on the first start.
     */
    fun open() {
        writableDatabase
    }

    val allSoftphones: List<Softphone>
        get() = readableDatabase.rawQuery("SELECT $COLUMNS FROM $TABLE_SOFTPHONE ORDER BY $COLUMN_ID", null).use { it.toSoftphones() }

    fun getSoftphones(contactId: String): List<Softphone> =
        readableDatabase.rawQuery(
            "SELECT $COLUMNS FROM $TABLE_SOFTPHONE WHERE $COLUMN_CONTACT_ID = ? ORDER BY $COLUMN_ID",
            arrayOf(contactId)
        ).use { it.toSoftphones() }

    fun addSoftphone(contactId: String, softphone: String): Long =
        writableDatabase.insertOrThrow(TABLE_SOFTPHONE, null, ContentValues().apply {
            put(COLUMN_CONTACT_ID, contactId)
            put(COLUMN_SOFTPHONE, softphone)
        })

    fun removeSoftphone(id: Long) {
        writableDatabase.delete(TABLE_SOFTPHONE, "$COLUMN_ID = ?", arrayOf(id.toString()))
    }

    private fun Cursor.toSoftphones(): List<Softphone> {
        val list = ArrayList<Softphone>()
        while (moveToNext()) {
            list.add(Softphone(getLong(0), getString(1), getString(2)))
        }
        return list
    }

    private companion object {
        const val DB_NAME = "contacts.db"
        const val DB_VERSION = 1
        const val TABLE_SOFTPHONE = "softphone"
        const val COLUMN_ID = "_id"
        const val COLUMN_CONTACT_ID = "contact_id"
        const val COLUMN_SOFTPHONE = "softphone"
        const val COLUMNS = "$COLUMN_ID, $COLUMN_CONTACT_ID, $COLUMN_SOFTPHONE"
    }
}
