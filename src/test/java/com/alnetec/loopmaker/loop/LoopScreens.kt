package com.alnetec.loopmaker.loop

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.loop.LoopActivity
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Steps and readings shared by the loop-browser tests. */
object LoopScreens {
    const val YES = DialogInterface.BUTTON_POSITIVE
    const val NO = DialogInterface.BUTTON_NEGATIVE

    /** A keyboard loop as the app stores it: loopInfors plus a one-bar pattern of two chord hits. */
    fun loopJson(category: String, style: String, section: String, name: String, bpm: Int = 100,
                 chord: String = "C:ma:C"): String =
        JSONObject().put("loopInfors", JSONObject()
            .put("protocol", 2).put("type", "loop").put("instrument", "keyboard")
            .put("category", category).put("style", style).put("section", section).put("loopName", name)
            .put("soundFont", "Grand Piano").put("sampleChord", chord).put("sampleBar", 1)
            .put("beatNum", 4).put("beatVal", 4).put("bpm", bpm).put("subdivision", 4)
            .put("swing", 0).put("human", 0).put("voicing", 5).put("topNote", 72))
            .put("pattern", JSONObject().put("1:1:0", "{\"3000\":\"90:480:0:0:0:2\"}")
                .put("1:3:0", "{\"3000\":\"80:480:0:0:0:2\"}"))
            .toString()

    private fun insert(activity: Activity, db: String, loops: Array<out String>) {
        val database = SQLiteDatabase.openDatabase("data/data/${activity.packageName}/databases/$db",
            null, SQLiteDatabase.OPEN_READWRITE)
        loops.forEach { database.execSQL("INSERT INTO keyboardloop (loop) VALUES (?)", arrayOf(it)) }
        database.close()
    }

    /** Adds rows to the demo database (the Preset loops). */
    fun putPresets(activity: Activity, vararg loops: String) = insert(activity, "demos_keyloop.db", loops)

    /** Adds rows to the user's loop database, keyloop.db (the User loops). */
    fun putUserLoops(activity: Activity, vararg loops: String) = insert(activity, "keyloop.db", loops)

    /** The loop JSON of every row of keyloop.db. */
    fun userRows(activity: Activity): List<String> {
        val database = SQLiteDatabase.openDatabase("data/data/${activity.packageName}/databases/keyloop.db",
            null, SQLiteDatabase.OPEN_READONLY)
        val cursor = database.rawQuery("SELECT loop FROM keyboardloop ORDER BY _id", null)
        val rows = generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList()
        cursor.close()
        database.close()
        return rows
    }

    /** Saves the loop editor's loop under these names through its save panel. */
    fun saveUserLoop(seq: Activity, category: String, style: String, section: String, name: String) {
        seq.findViewById<ImageButton>(R.id.save_db).performClick()
        seq.findViewById<AutoCompleteTextView>(R.id.loopCateEt).setText(category)
        seq.findViewById<AutoCompleteTextView>(R.id.loopStyleEt).setText(style)
        seq.findViewById<AutoCompleteTextView>(R.id.loopSectionEt).setText(section)
        seq.findViewById<AutoCompleteTextView>(R.id.loopNameEt).setText(name)
        seq.findViewById<Button>(R.id.cateInputDone).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** An activity that [caller] started for a result, launched; [giveBack] hands its result back. */
    class Started<T : Activity>(val caller: Activity) {
        private val request = shadowOf(caller).nextStartedActivityForResult
        val intent: Intent = request.intent
        val code = request.requestCode
        val screen: T = AppHost.launch(intent)

        /** The result the screen set, handed to the caller as the system does when it finishes. */
        fun giveBack(): Intent? {
            val shadow = shadowOf(screen)
            shadowOf(caller).receiveResult(intent, shadow.resultCode, shadow.resultIntent)
            ShadowLooper.idleMainLooper()
            return shadow.resultIntent
        }
    }

    /** Taps a view of [caller] and launches the activity it starts for a result. */
    fun <T : Activity> tapAndFollow(caller: Activity, view: Int): Started<T> {
        caller.findViewById<View>(view).performClick()
        return Started(caller)
    }

    /** Taps the caller's button that opens the loop browser. */
    fun openBrowser(caller: Activity, button: Int): Started<LoopActivity> = tapAndFollow(caller, button)

    /** Taps the browser's Open and picks [file] (or the [uri] given for it) in the system's file chooser; returns the chooser's intent. */
    fun openGroup(loop: Activity, file: File, uri: Uri = Uri.fromFile(file)): Intent {
        loop.findViewById<View>(R.id.open_db).performClick()
        val request = shadowOf(loop).nextStartedActivityForResult
        shadowOf(loop).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        ShadowLooper.idleMainLooper()
        return request.intent
    }

    /** Types a name into NameActivity and presses the keyboard's Done. */
    fun typeName(name: Activity, text: String) {
        val field = name.findViewById<EditText>(R.id.nameEt)
        field.setText(text)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        ShadowLooper.idleMainLooper()
    }

    /** Types into a suggestion field, opens its list with the drop button and taps [choice] in it. */
    fun pickSuggestion(activity: Activity, field: Int, drop: Int, typed: String, choice: String) {
        val edit = activity.findViewById<AutoCompleteTextView>(field)
        edit.setText(typed)
        // The suggestions are filtered on a background thread.
        repeat(50) {
            if ((0 until edit.adapter.count).all { (edit.adapter.getItem(it) as String).contains(typed, true) }) return@repeat
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
        activity.findViewById<View>(drop).performClick()
        ShadowLooper.idleMainLooper()
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        val position = (0 until list.childCount).first { (list.getChildAt(it) as TextView).text.toString() == choice }
        list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
        ShadowLooper.idleMainLooper()
    }

    /** The texts of a list's rows (CateAdapter rows, or the loop names of LoopAdapter rows). */
    fun rows(activity: Activity, list: Int): List<String> {
        ShadowLooper.idleMainLooper()
        val rv = activity.findViewById<RecyclerView>(list)
        return (0 until rv.childCount).map { text(rv.getChildAt(it)) }
    }

    /** The four columns: categories, styles, sections, loops. */
    fun columns(activity: Activity): List<List<String>> =
        listOf(R.id.jamtrackCate, R.id.jamtrackStyle, R.id.jamtrackSection, R.id.jamLoopList).map { rows(activity, it) }

    private fun text(row: View) = (row as? TextView ?: row.findViewById(R.id.dataName)).text.toString()

    /** The row of a list that shows this text. */
    fun row(activity: Activity, list: Int, text: String): View {
        ShadowLooper.idleMainLooper()
        val rv = activity.findViewById<RecyclerView>(list)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { text(it) == text }
    }

    /** The row of the loop list that shows this loop name. */
    fun loopRow(activity: Activity, name: String): View = row(activity, R.id.jamLoopList, name)

    /** Taps the row of a category, style or section list that shows this text. */
    fun tap(activity: Activity, list: Int, text: String) {
        row(activity, list, text).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Browses down category → style → section. */
    fun browse(activity: Activity, category: String, style: String, section: String) {
        tap(activity, R.id.jamtrackCate, category)
        tap(activity, R.id.jamtrackStyle, style)
        tap(activity, R.id.jamtrackSection, section)
    }

    /** Presses a button (YES or NO) of the open dialog and returns the dialog's message. */
    fun answer(which: Int): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        dialog.getButton(which).performClick()
        ShadowLooper.idleMainLooper()
        return message
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}
