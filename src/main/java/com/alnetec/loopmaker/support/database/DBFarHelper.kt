/*
 * Keeps a 'favorite' table of _id, num and name. When upgrading from version 1, it renumbers each
 * favorite's _id through a mapping table `oldset` (columns _id and new_id) in the demo database.
 * That database is opened from a fixed path before the migration and closed afterwards. Any row
 * whose lookup or update fails keeps its old _id.
 */
package com.alnetec.loopmaker.support.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.alnetec.loopmaker.Config

class DBFarHelper : SQLiteOpenHelper {
    constructor(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) : super(context, name, factory, version)

    override fun onCreate(db: SQLiteDatabase) {
        var sql = "CREATE TABLE 'favorite' (_id INTEGER PRIMARY KEY, num INTEGER, name TEXT);"
        db.execSQL(sql)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVer: Int, newVer: Int) {
        var demodb: SQLiteDatabase?
        try {
            // If this open fails, demodb stays null, and each row's demodb!! below then throws
            // inside the per-row try, so no ids change.
            demodb = SQLiteDatabase.openDatabase(
                "data/data/com.alnetec.chord/databases/" + Config.DemoDbName,
                    null, SQLiteDatabase.OPEN_READWRITE )
        } catch (e: Exception) {
            demodb = null
            e.printStackTrace()
        }

        // Only upgrades from version 1 migrate data; other versions just open and close the demo
        // database.
        if (oldVer == 1) {
            val table = "favorite"
            var sql = " SELECT * FROM `" + table + "` ORDER BY `_id` ASC ; "
            val selectionArgs = null
            val cursor = db.rawQuery(sql, selectionArgs)
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                // per row
                var oldset = cursor.getString(cursor.getColumnIndex("_id"))
                try {
                    sql = " SELECT * FROM `" + "oldset" + "` WHERE `" + "_id" + "` = \'" + oldset + "\' LIMIT 1" + " ; "

                    var curDemo = demodb!!.rawQuery(sql, selectionArgs)
                    curDemo.moveToFirst()
                    // When no mapping row exists, moveToFirst leaves the cursor empty and
                    // getString throws, which the catch turns into a skip.
                    var newset = curDemo.getString(curDemo.getColumnIndex("new_id"))
                    curDemo.close()

                    // Worked example: a favorite with _id 5 and an oldset row (5, 12) ends up with
                    // _id 12.
                    sql = "UPDATE `" + table + "` SET `" + "_id" + "` = " + newset + " WHERE `" + "_id" + "` = \'" + oldset + "\'" + " ;"
                    db.execSQL(sql)
                } catch (ex: Exception) {
                    // rows that cannot be mapped are left unchanged
                }

                cursor.moveToNext()
            }
            cursor.close()
        }
        // Closed whether or not migration ran, and skipped safely when the open failed.
        demodb?.close()
    }
}
