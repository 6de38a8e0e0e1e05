/*
 * Opens one of five loop databases, one per instrument plus a combined jam database, and creates
 * its single `loop` table the first time the file is made. Creating the jam database also opens,
 * and so creates, the four instrument databases. When `Config.APP_NAME` is "chord" and the player
 * database file exists, creation also reads every saved progression through `DBPlayerHelper` and
 * writes each one out as a song file. Version upgrades change nothing.
 */
package com.alnetec.loopmaker.support.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.Gateway

import java.io.File
import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

class DBLoopHelper(private val context: Context, private val loopDbFile: String,
                   factory: SQLiteDatabase.CursorFactory?, version: Int) :
       SQLiteOpenHelper(context, loopDbFile, factory, version) {

    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        // Each known file name maps to its own table, with the same pairs that
        // `DBUtil.getLoopDbFromInst` uses.
        val table = when (loopDbFile) {
            "jamloop.db" -> "jamtrackloop"
            "baloop.db" -> "bassloop"
            "keyloop.db" -> "keyboardloop"
            "gtloop.db" -> "guitarloop"
            "drloop.db" -> "drumloop"
            else -> ""
        }
        // Only the jam file starts the chain, so the nested helpers take the else branch and do
        // not recurse. Reading `writableDatabase` makes each file and runs its onCreate, and close
        // releases it.
        if (loopDbFile == "jamloop.db") {
            sqLiteDatabase.execSQL("CREATE TABLE `" + table + "` ( `_id` INTEGER NOT NULL " +
                    "PRIMARY KEY AUTOINCREMENT UNIQUE, `loop` TEXT NOT NULL);")
            for (dbFileName in arrayOf("baloop.db", "keyloop.db", "gtloop.db", "drloop.db")) {
                // Build all the other DB at first use
                DBLoopHelper(context, dbFileName, null, 1).writableDatabase.close()
            }
        } else {
            sqLiteDatabase.execSQL("CREATE TABLE `" + table + "` ( `_id` INTEGER NOT NULL " +
                    "PRIMARY KEY AUTOINCREMENT UNIQUE, `loop` TEXT NOT NULL);")
        }

        // Saved progressions in app cm are migrated to song files
        val playerDb = File("data/data/com.alnetec.chord/databases/chordplayer.db")
        // This runs inside onCreate, so it happens only when a loop database file is first
        // created, and only if the player file exists at this fixed path.
        if (Config.APP_NAME == "chord" && playerDb.exists()) {
            // Version 2 makes `DBPlayerHelper.onUpgrade` convert a version 1 file's chordpattern
            // rows before this query reads `progression`.
            val db = DBPlayerHelper(context, "chordplayer.db", null, 2).writableDatabase
            val cursor = db.rawQuery("SELECT * FROM `progression`;", null)
            cursor.moveToFirst()

            // Rows are counted from 1 for the fallback title only, so a third row with no title is
            // written as "file_3." plus the song extension.
            var i = 1
            while (!cursor.isAfterLast()) {
                val progression = cursor.getString(cursor.getColumnIndex("progression"))
                try {
                    // A row that is not valid JSON, or has no `songInfors` object, is skipped and
                    // the loop goes on.
                    val progJson = JSONObject(progression)
                    val songInforsJson = progJson.optJSONObject("songInfors")
                    if (songInforsJson != null) {
                        val title = songInforsJson.optString("title", "file_$i")
                        val fileName = title + "." + Config.songExtension
                        val file = File(Gateway.STORAGE_DIR, fileName)
                        try {
                            // `writeText` replaces any file that already has the same title.
                            file.writeText(progression)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                i += 1
                cursor.moveToNext()
            }
            cursor.close()
            db.close()
        }
    }

    /**
     * Intentionally empty, so no version change alters the schema.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVer: Int, newVer: Int) {

    }

}
