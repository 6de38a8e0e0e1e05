/*
 * Turns an instrument name into an open writable loop database and its table name. The caller must
 * close the returned database. Any unrecognised name opens the jam file.
 */
package com.alnetec.loopmaker.support.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase

object DBUtil {

    fun getLoopDbFromInst(context: Context, instrument: String): Pair<SQLiteDatabase, String> {
        val loopDbFile = when (instrument) {
            "all" -> "jamloop.db"
            "bass" -> "baloop.db"
            "keyboard" -> "keyloop.db"
            "guitar" -> "gtloop.db"
            "drum" -> "drloop.db"
            else -> "jamloop.db"
        }
        val table = when (instrument) {
            "all" -> "jamtrackloop"
            "bass" -> "bassloop"
            "keyboard" -> "keyboardloop"
            "guitar" -> "guitarloop"
            "drum" -> "drumloop"
            else -> "keyboardloop"
        }
        // If the jam file does not exist yet, opening it also creates the other four loop files.
        return Pair(DBLoopHelper(context, loopDbFile, null, 1).writableDatabase, table)
    }

}
