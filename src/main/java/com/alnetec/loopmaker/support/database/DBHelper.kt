/*
 * Supplies a read-write handle to the demo database, which is bundled in assets and copied into
 * the app's databases folder. On first run the construction copies the file, opens it and stamps
 * its version with Config.DemoDbVer. On later runs it opens the existing file, and if the bundled
 * version is newer than the stored one, it closes the handle, copies the asset over the file,
 * reopens it and stamps the new version. Every failure is only printed, so database can remain
 * null.
 */
package com.alnetec.loopmaker.support.database

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

import com.alnetec.loopmaker.Config
import com.alnetec.sequencer.midi.RhinoUtil

import java.io.File
import java.io.IOException

import okio.Okio

class DBHelper(context: Context) {
    private var database: SQLiteDatabase? = null
    private val mContext: Context
    private val dbPath: String
    /**
     * Stays 0 when Config.DemoDbVer is not numeric, which makes checkVER false for any stored
     * version of 0 or more.
     */
    private var dbVer = 0
    private val dbFile: File

    init {
        mContext = context
        dbPath = "data/data/" + mContext.packageName + "/databases/"

        if (RhinoUtil.isNumeric(Config.DemoDbVer)) {
            dbVer = Config.DemoDbVer.toInt()
        }

        //存在しなければ、フォルダを作成
        File(dbPath).mkdirs()

        dbFile = File(dbPath + Config.DemoDbName)
        if (dbFile.exists()) {
            // 通常のスタートの場合はこちら
            try {
                database = SQLiteDatabase.openDatabase(dbPath + Config.DemoDbName, null, SQLiteDatabase.OPEN_READWRITE)

            } catch (ex: SQLException) {
                ex.printStackTrace()
            }

            // The handle is closed before the asset copy overwrites the file, and the version is
            // written through a handle opened on the new copy.
            if (checkVER()) {
                database?.close()
                updateDB()
                try {
                    database = SQLiteDatabase.openDatabase(dbPath + Config.DemoDbName, null, SQLiteDatabase.OPEN_READWRITE)
                } catch (ex: SQLException) {
                    ex.printStackTrace()
                }
                makeVer()
            }
        } else {
            try {
                // The use blocks close the asset stream, source and sink even if the copy throws.
                // A failed copy then shows up as a failed open below.
                context.assets.open(Config.DemoDbName).use { inputStream ->
                    Okio.source(inputStream).use { source ->
                        Okio.buffer(Okio.sink(dbFile)).use { sink ->
                            sink.writeAll(source)
                        }
                    }
                }

            } catch (ex: IOException) {
                ex.printStackTrace()
            }

            try {
                database = SQLiteDatabase.openDatabase(dbPath + Config.DemoDbName, null, SQLiteDatabase.OPEN_READWRITE)

            } catch (ex: SQLException) {
                ex.printStackTrace()
            }

            // Stamping the version after a fresh copy keeps checkVER from recopying on the next
            // start.
            makeVer()
        }
    }

    private fun makeVer() {
        try {
            // SQLiteDatabase.version is SQLite's user_version. If database is null, the !! throws,
            // the error is caught, and the file stays unstamped.
            database!!.version = this.dbVer
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun updateDB() {
        try {
            //"assets"内のファイルを書き込み用でオープン＆コピー
            mContext.assets.open(Config.DemoDbName).use { inputStream ->
                Okio.source(inputStream).use { source ->
                    Okio.buffer(Okio.sink(dbFile)).use { sink ->
                        sink.writeAll(source)
                    }
                }
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun checkVER(): Boolean {
        // Starts true so that a null handle from a failed open causes a recopy.
        var isNewer = true
        try {
            // Example: with dbVer 3 and a stored version of 2, the result is true and the asset is
            // recopied. With a stored version of 3, it is false.
            if (this.dbVer <= database!!.version) {
                isNewer = false
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return isNewer
    }
}
