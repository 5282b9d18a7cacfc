/*
 * Writes QuickBlox users into the users table that DbHelper defines, through the DbHelper held by
 * MyApplication, and empties that table. Both methods return without doing anything when there is
 * no application instance or no helper.
 */
package com.ralvenix.qbUtils

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quickblox.users.model.QBUser
import com.ralvenix.MyApplication

/**
 * Keeps the QuickBlox users loaded from the backend in the users table of [DbHelper].
 * Does nothing while the application has not been created.
 */
object QbUserHelper {

    /**
     * Stores the users, replacing a stored user with the same id. With [needRemoveOldData] the
     * table is emptied first, so it then holds exactly these users.
     */
    fun saveUsers(users: ArrayList<QBUser>, needRemoveOldData: Boolean) {
        val db = MyApplication.getInstance()?.dbHelper?.writableDatabase ?: return
        // One transaction covers the delete and all the inserts. If an insert throws,
        // endTransaction runs without setTransactionSuccessful and rolls everything back, so the
        // table is never left emptied but half filled.
        db.beginTransaction()
        try {
            if (needRemoveOldData) {
                db.delete(DbHelper.DB_TABLE_USERS, null, null)
            }
            for (user in users) {
                val values = ContentValues()
                values.put(DbHelper.DB_COLUMN_USER_ID, user.id)
                values.put(DbHelper.DB_COLUMN_USER_LOGIN, user.login)
                values.put(DbHelper.DB_COLUMN_USER_FULL_NAME, user.fullName)
                values.put(DbHelper.DB_COLUMN_USER_CUSTOM_DATA, user.customData)
                // CONFLICT_REPLACE on the user_id primary key means that a user listed twice keeps
                // the values of the later entry.
                db.insertWithOnConflict(DbHelper.DB_TABLE_USERS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Empties the users table (log out and account deletion). */
    fun clearUsers() {
        val db = MyApplication.getInstance()?.dbHelper?.writableDatabase ?: return
        db.delete(DbHelper.DB_TABLE_USERS, null, null)
    }
}
