/*
 * SQLiteOpenHelper subclass whose create and upgrade callbacks do nothing, so it builds no tables
 * and migrates nothing between versions.
 */
package com.alnetec.loopmaker.activity.progression

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DBProgHelper(context: Context, name : String, cursorFactory : SQLiteDatabase.CursorFactory?, version: Int)
    : SQLiteOpenHelper(context, name, cursorFactory, version) {

    /**
     * Empty, so a newly created database file gets no schema here.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {

    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVer: Int, newVer: Int) {

    }

}
