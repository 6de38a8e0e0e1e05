package com.alnetec.loopmaker.progression

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.alnetec.loopmaker.AppHost
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.progression.Progression
import org.robolectric.RuntimeEnvironment

/** Opens the chord-progression screens after the app's own start, as the chord app's Gateway would. */
object ProgressionHost {

    /** Starts the app, then Progression at its top level (its mode lives in a companion object). */
    fun open(): Progression {
        AppHost.start()
        Progression.CURRENT_MODE = 0
        Progression.PREVIOUS_MODE = 0
        return AppHost.launch(Intent(RuntimeEnvironment.getApplication(), Progression::class.java))
    }

    /** The rows the list shows now, laid out as the screen would. */
    fun rows(activity: Activity, listId: Int = R.id.recyclerView): List<View> = AppHost.rows(activity, listId)

    /** The texts of the rows (all TextViews of each row, joined). */
    fun texts(activity: Activity, listId: Int = R.id.recyclerView): List<String> = rows(activity, listId).map { text(it) }

    fun text(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is android.view.ViewGroup -> (0 until view.childCount).map { text(view.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" ")
        else -> ""
    }

    /** The row whose text starts with [start]. */
    fun row(activity: Activity, start: String, listId: Int = R.id.recyclerView): View =
        rows(activity, listId).first { text(it).startsWith(start) }

    /** The demo database that Gateway copied, where tests put their rows. */
    fun demoDb(activity: Activity) = android.database.sqlite.SQLiteDatabase.openDatabase(
        activity.getDatabasePath(com.alnetec.loopmaker.Config.DemoDbName).path, null,
        android.database.sqlite.SQLiteDatabase.OPEN_READWRITE)
}
