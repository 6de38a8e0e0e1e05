package com.alnetec.loopmaker.jamtrack

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.loopmaker.activity.loop.LoopActivity
import com.alnetec.loopmaker.support.database.DBUtil
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The jam-track screens belong to the chord-player variant: after the app's own start this plays
 * that shell's part (APP_NAME "chordplayer", main instrument "all") and gives the demo database the
 * jam-track and bass tables that variant's demo has, with a preset track and a bass loop.
 */
object JamTrackHost {
    private val saved = mutableMapOf<String, String>()

    fun loop(instrument: String, name: String, style: String = "Ballad", degree: Int = 3000) =
        """{"loopInfors":{"protocol":2,"type":"loop","instrument":"$instrument","category":"Pop","style":"$style","section":"A",""" +
            """"loopName":"$name","sampleChord":"C:ma:C","sampleBar":1,"beatNum":4,"beatVal":4,"bpm":80,"subdivision":4},""" +
            """"pattern":{"1:1:0":"{\"$degree\":\"90:1920:0:0:0:2\"}"}}"""

    fun track(name: String, bass: String, key: String) =
        """{"trackInfors":{"protocol":2,"type":"track","category":"Pop","style":"Ballad","section":"A","loopName":"$name",""" +
            """"sampleChord":"C:ma:C","sampleBar":2,"beatNum":4,"beatVal":4,"bpm":80,"subdivision":4,"swing":0,"human":0},""" +
            """"bassTrack":${loop("bass", bass)},"keyTrack":${loop("keyboard", key)},""" +
            """"guitarTrack":${loop("guitar", "Strum")},"drumTrack":${loop("drum", "Beat")}}"""

    val presetTrack = track("Slow Jam", "Root Notes", "Pads")

    fun startAsChordPlayer() {
        val first = AppHost.start()
        saved["APP_NAME"] = Config.APP_NAME
        saved["mainInst"] = Config.mainInst
        Config.APP_NAME = "chordplayer"
        Config.mainInst = "all"
        SQLiteDatabase.openDatabase(first.getDatabasePath(Config.DemoDbName).path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("CREATE TABLE `jamtrackloop` ( `_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, `loop` TEXT NOT NULL)")
            it.execSQL("INSERT INTO jamtrackloop (loop) VALUES (?)", arrayOf(presetTrack))
            it.execSQL("CREATE TABLE `bassloop` ( `_id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, `loop` TEXT NOT NULL)")
            it.execSQL("INSERT INTO bassloop (loop) VALUES (?)", arrayOf(loop("bass", "Root Notes")))
            // An approach note (degree 105): five semitones above the next bar's first note.
            it.execSQL("INSERT INTO bassloop (loop) VALUES (?)", arrayOf(loop("bass", "Walk Up", degree = 105)))
        }
    }

    /** Puts the user's tracks in jamloop.db, the chord player's own track database. */
    fun saveTracks(vararg tracks: String) =
        DBUtil.getLoopDbFromInst(RuntimeEnvironment.getApplication(), "all").first.use { db ->
            tracks.forEach { db.execSQL("INSERT INTO jamtrackloop (loop) VALUES (?)", arrayOf(it)) }
        }

    /** The rows of jamloop.db's track table: _id and the JSON. */
    fun savedTracks(activity: Activity): List<Pair<String, org.json.JSONObject>> =
        SQLiteDatabase.openDatabase(activity.getDatabasePath("jamloop.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT _id, loop FROM jamtrackloop ORDER BY _id", null).use { c ->
                generateSequence { if (c.moveToNext()) c.getString(0) to org.json.JSONObject(c.getString(1)) else null }.toList()
            }
        }

    /** Browses a loop list down to category Pop, style Ballad and [section]. */
    fun browse(loops: LoopActivity, section: String = "A"): List<View> {
        tap(loops, R.id.jamtrackCate, "Pop")
        tap(loops, R.id.jamtrackStyle, "Ballad")
        tap(loops, R.id.jamtrackSection, section)
        return rows(loops, R.id.jamLoopList)
    }

    /** The loop row named [name] of a loop list. */
    fun loopRow(rows: List<View>, name: String): View =
        rows.first { it.findViewById<TextView>(R.id.dataName).text == name }

    /** Puts the keyboard app's values back. */
    fun restore() {
        saved["APP_NAME"]?.let { Config.APP_NAME = it }
        saved["mainInst"]?.let { Config.mainInst = it }
    }

    /** The loop browser as the chord player opens it. */
    fun loops(code: IntentCode = IntentCode.OPEN_LOOP, instrument: String = "all"): LoopActivity =
        AppHost.launch(Intent(RuntimeEnvironment.getApplication(), LoopActivity::class.java)
            .setAction(code.name).putExtra("instrument", instrument))

    /** The rows of a list, laid out as the screen would. */
    fun rows(activity: Activity, listId: Int): List<View> = AppHost.rows(activity, listId)

    /** Taps the row of a category, style or section list that shows [text]. */
    fun tap(activity: Activity, listId: Int, text: String) =
        rows(activity, listId).first { (it as TextView).text == text }.performClick()

    /** Starts the activity the caller asked for with startActivityForResult (the caller pauses). */
    fun <T : Activity> follow(caller: Activity, code: IntentCode): Pair<Intent, T> {
        val started = shadowOf(caller).nextStartedActivityForResult
        check(started.requestCode == code.ordinal) { "request ${started.requestCode}" }
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(caller)
        return started.intent to AppHost.launch(started.intent)
    }

    /** Hands a finished activity's result back to its caller, which resumes. */
    fun answer(caller: Activity, request: Intent, done: Activity) {
        check(done.isFinishing)
        shadowOf(caller).receiveResult(request, shadowOf(done).resultCode, shadowOf(done).resultIntent)
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(caller)
    }
}
