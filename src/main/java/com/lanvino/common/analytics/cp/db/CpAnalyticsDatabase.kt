package com.lanvino.common.analytics.cp.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The analytics tables: global_stats (one row) and user_stats (one row per username).
 */
class CpAnalyticsDatabase private constructor(context: Context) :
        SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    val globalStatsDao = GlobalStatsDao()
    val userStatsDao = UserStatsDao()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE global_stats (id INTEGER PRIMARY KEY, first_launch_time INTEGER NOT NULL, " +
                "client_launch_time INTEGER NOT NULL, successful_provision_attempts INTEGER NOT NULL, " +
                "failed_provision_attempts INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE user_stats (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT NOT NULL UNIQUE, " +
                "report_period_start INTEGER NOT NULL, number_of_crashes INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    inner class GlobalStatsDao {
        fun get(id: Long): GlobalStats? {
            readableDatabase.rawQuery("SELECT id, first_launch_time, client_launch_time, successful_provision_attempts, " +
                    "failed_provision_attempts FROM global_stats WHERE id = ?", arrayOf(id.toString())).use { c ->
                if (!c.moveToFirst()) return null
                return GlobalStats(c.getLong(0), c.getLong(1), c.getLong(2), c.getInt(3), c.getInt(4))
            }
        }

        fun insert(stats: GlobalStats): Long =
                writableDatabase.insertOrThrow("global_stats", null, values(stats).apply { put("id", stats.id) })

        fun update(stats: GlobalStats) {
            writableDatabase.update("global_stats", values(stats), "id = ?", arrayOf(stats.id.toString()))
        }

        private fun values(stats: GlobalStats) = ContentValues().apply {
            put("first_launch_time", stats.firstLaunchTime)
            put("client_launch_time", stats.clientLaunchTime)
            put("successful_provision_attempts", stats.successfulProvisionAttempts)
            put("failed_provision_attempts", stats.failedProvisionAttempts)
        }
    }

    inner class UserStatsDao {
        fun get(username: String): UserStats? {
            readableDatabase.rawQuery("SELECT id, username, report_period_start, number_of_crashes FROM user_stats " +
                    "WHERE username = ?", arrayOf(username)).use { c ->
                if (!c.moveToFirst()) return null
                return UserStats(c.getLong(0), c.getString(1), c.getLong(2), c.getInt(3))
            }
        }

        /** Returns the new row's id; an id of 0 lets the database choose it. */
        fun insert(stats: UserStats): Long {
            val values = values(stats)
            if (stats.id != 0L) values.put("id", stats.id)
            return writableDatabase.insertOrThrow("user_stats", null, values)
        }

        fun update(stats: UserStats) {
            writableDatabase.update("user_stats", values(stats), "id = ?", arrayOf(stats.id.toString()))
        }

        private fun values(stats: UserStats) = ContentValues().apply {
            put("username", stats.username)
            put("report_period_start", stats.reportPeriodStart)
            put("number_of_crashes", stats.numberOfCrashes)
        }
    }

    companion object {
        private const val DB_NAME = "cp_analytics.db"
        private const val DB_VERSION = 1

        fun create(context: Context): CpAnalyticsDatabase = CpAnalyticsDatabase(context)
    }
}
