/*
 * Stores analytics counters in a SQLite file with two tables. In global_stats the caller chooses
 * the id; in user_stats the id is auto-assigned and each username is unique. Instances are built
 * only through create. The two inner DAOs open the helper's readable or writable database on each
 * call and map rows to GlobalStats or UserStats and back.
 */
package com.lanvino.common.analytics.cp.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The analytics tables: global_stats (one row) and user_stats (one row per username). */
class CpAnalyticsDatabase private constructor(context: Context) : SQLiteOpenHelper(context, "cp_analytics.db", null, 1) {
    val globalStatsDao = GlobalStatsDao()
    val userStatsDao = UserStatsDao()

    override fun onCreate(db: SQLiteDatabase) {
        // get reads columns by position, so this column order must match the constructor argument
        // order used there.
        db.execSQL("CREATE TABLE global_stats (id INTEGER PRIMARY KEY, first_launch INTEGER, client_launch INTEGER, " +
                "provision_ok INTEGER, provision_failed INTEGER)")
        db.execSQL("CREATE TABLE user_stats (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT UNIQUE, " +
                "period_start INTEGER, crashes INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    inner class GlobalStatsDao {
        /**
         * Null when no row has this id; otherwise the columns are read in table order into
         * GlobalStats.
         */
        fun get(id: Long): GlobalStats? = readableDatabase.rawQuery("SELECT * FROM global_stats WHERE id = ?", arrayOf("$id")).use { c ->
            if (c.moveToFirst()) GlobalStats(c.getLong(0), c.getLong(1), c.getLong(2), c.getInt(3), c.getInt(4)) else null
        }

        /**
         * The id is put explicitly because this column is not auto-assigned, and inserting an id
         * that already exists throws.
         */
        fun insert(stats: GlobalStats) = writableDatabase.insertOrThrow("global_stats", null, values(stats).apply { put("id", stats.id) })

        fun update(stats: GlobalStats) = writableDatabase.update("global_stats", values(stats), "id = ?", arrayOf("${stats.id}"))

        /**
         * The id is left out, so update never moves a row to another id.
         */
        private fun values(s: GlobalStats) = ContentValues().apply {
            put("first_launch", s.firstLaunchTime)
            put("client_launch", s.clientLaunchTime)
            put("provision_ok", s.successfulProvisionAttempts)
            put("provision_failed", s.failedProvisionAttempts)
        }
    }

    /**
     * insert leaves the id to AUTOINCREMENT and throws for a username already stored, because the
     * column is UNIQUE.
     */
    inner class UserStatsDao {
        /**
         * Null when the username has no row; the match is a plain case-sensitive SQL equality on
         * TEXT.
         */
        fun get(username: String): UserStats? = readableDatabase.rawQuery("SELECT * FROM user_stats WHERE username = ?", arrayOf(username)).use { c ->
            if (c.moveToFirst()) UserStats(c.getLong(0), c.getString(1), c.getLong(2), c.getInt(3)) else null
        }

        /** Returns the new row's id. */
        fun insert(stats: UserStats) = writableDatabase.insertOrThrow("user_stats", null, values(stats))

        /**
         * Matches by id, not by username, and returns the number of rows changed, which is zero
         * when the id has no row.
         */
        fun update(stats: UserStats) = writableDatabase.update("user_stats", values(stats), "id = ?", arrayOf("${stats.id}"))

        private fun values(s: UserStats) = ContentValues().apply {
            put("username", s.username)
            put("period_start", s.reportPeriodStart)
            put("crashes", s.numberOfCrashes)
        }
    }

    companion object {
        fun create(context: Context) = CpAnalyticsDatabase(context)
    }
}
