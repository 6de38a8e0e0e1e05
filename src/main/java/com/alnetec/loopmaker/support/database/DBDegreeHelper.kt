/*
 * Creates a single table named by Config.APP_NAME and fills it with ten rows, ids 1 to 10, each
 * with an empty `set`. SQLiteOpenHelper runs onCreate only when the database file is first made,
 * and onUpgrade leaves schema and data unchanged.
 */
package com.alnetec.loopmaker.support.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.alnetec.loopmaker.Config

class DBDegreeHelper : SQLiteOpenHelper {
    constructor(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) : super(context, name, factory, version)

    override fun onCreate(db: SQLiteDatabase) {
        var tableName = Config.APP_NAME

        // The table name is concatenated into the SQL, so its value is used as is.
        var sql = "CREATE TABLE '" + tableName + "' (`_id` INTEGER NOT NULL UNIQUE, `set` TEXT NOT NULL, PRIMARY KEY(`_id`));"
        db.execSQL(sql)

        for (i in 1..10) {
            // An empty string, not null, satisfies the NOT NULL constraint on `set`.
            var compSet = ""

            sql = "INSERT INTO `" + tableName + "`(`_id`,`set`) VALUES (" + i + "," + "'" + compSet + "'" + ");"
            db.execSQL(sql)
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVer: Int, newVer: Int) {
    }
}
