/*
 * Defines the SQLite schema for cached QuickBlox users: one users table keyed by user id, with
 * login, full name and custom data stored as text.
 */
package com.ralvenix.qbUtils

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's local database: a table of the QuickBlox users loaded from the backend, filled and
 * emptied by [QbUserHelper].
 */
class DbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // user_id as INTEGER PRIMARY KEY makes it the row id, so inserting an existing id
        // conflicts, and QbUserHelper's CONFLICT_REPLACE then overwrites that row.
        db.execSQL(
            "CREATE TABLE $DB_TABLE_USERS ($DB_COLUMN_USER_ID INTEGER PRIMARY KEY, " +
                    "$DB_COLUMN_USER_LOGIN TEXT, $DB_COLUMN_USER_FULL_NAME TEXT, " +
                    "$DB_COLUMN_USER_CUSTOM_DATA TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops and rebuilds the table, so raising DB_VERSION wipes the cached
        // users instead of migrating them.
        db.execSQL("DROP TABLE IF EXISTS $DB_TABLE_USERS")
        onCreate(db)
    }

    companion object {
        const val DB_NAME = "nl4better_db"
        const val DB_VERSION = 1
        const val DB_TABLE_USERS = "users"
        const val DB_COLUMN_USER_ID = "user_id"
        const val DB_COLUMN_USER_LOGIN = "login"
        const val DB_COLUMN_USER_FULL_NAME = "full_name"
        const val DB_COLUMN_USER_CUSTOM_DATA = "custom_data"
    }
}
