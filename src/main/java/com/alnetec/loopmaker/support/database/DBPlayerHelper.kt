/*
 * Manages the player database, whose `progression` table holds one text value per row. A new file
 * gets an empty table. Opening a version 1 file at a higher version creates that table and fills
 * it from the older `chordpattern` table, converting each row through `Update`.
 */
package com.alnetec.loopmaker.support.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DBPlayerHelper(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?,
                     version: Int) :
        SQLiteOpenHelper(context, name, factory, version) {

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE 'progression' ( `_id` INTEGER NOT NULL " +
                "PRIMARY KEY AUTOINCREMENT UNIQUE, `progression` TEXT )")
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVer: Int, newVer: Int) {
        // Saved progressions in chord are migrated
        if (oldVer == 1) {
            sqLiteDatabase.execSQL("CREATE TABLE 'progression' ( `_id` INTEGER NOT NULL " +
                    "PRIMARY KEY AUTOINCREMENT UNIQUE, `progression` TEXT )")

            val update = Update()
            // Ordering by `_id` means the new autoincrement ids keep the old row order.
            val cursor = sqLiteDatabase
                    .rawQuery(" SELECT * FROM `chordpattern` ORDER BY `_id` ASC ; ", null)
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val titleString = cursor.getString(cursor.getColumnIndex("name"))
                val patternString = cursor.getString(cursor.getColumnIndex("pattern"))
                // `Update` returns an empty string when the pattern has no 0:0:0 entry, and that
                // empty value is still inserted.
                val progressionString = update.patternJsonForProgression(patternString, titleString)
                // A bound argument lets the JSON text go in without any quoting.
                sqLiteDatabase.execSQL("INSERT INTO `progression` (`progression`) VALUES (?);",
                        arrayOf<Any>(progressionString))
                cursor.moveToNext()
            }
            cursor.close()
        }
    }


}
