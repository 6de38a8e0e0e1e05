/*
 * Connects the song screen's controls to the SongActivity state: the table-length popup, bar
 * insertion, the repeat point, the pre-count choice, export, and demo-song loading. The
 * constructor runs one setup step per feature. Each step looks up views and attaches listeners.
 * The listeners change the activity's tableBar, repeatBar and preCount, copy the bar values into
 * songInfor, save tableBar and preCount to the option preferences, and call rebuildTable to
 * redraw. On the table-length paths, a length smaller than repeatBar is raised to repeatBar.
 * Moving the repeat point past the table's end makes the table longer.
 */
package com.alnetec.loopmaker.activity.song

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Control
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.loopmaker.support.util.NameActivity
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.loopmaker.support.util.ViewUtil
import com.alnetec.sequencer.chaser.BarChaser

import java.util.TreeMap

@SuppressLint("ClickableViewAccessibility")
open class SongControl(context: Context): Control(context){

    /**
     * The cast throws ClassCastException for any other Context. Every method below reads and
     * writes state through this reference.
     */
    private val activity = context as SongActivity

    /**
     * Each step only finds views and attaches listeners, so the order has no effect on state.
     * preCount, export and demo return early when their views are missing from the layout.
     */
    init{
        tableBar()
        insertBar()
        repeatBar()
        preCount()
        export()
        demo()
    }

    private fun tableBar() {
        val tableBarBtn = activity.findViewById<Button>(R.id.tableBarView)
        val tableBarPop = activity.findViewById<LinearLayout>(R.id.songBarPop)
        val tableBarEt = activity.findViewById<EditText>(R.id.tableBarEt)
        tableBarPop.visibility = View.GONE

        tableBarBtn.text = activity.tableBar.toString()
        tableBarBtn.setOnClickListener {
            if (tableBarPop.visibility == View.VISIBLE) {
                tableBarPop.visibility = View.GONE
            }
            else{
                tableBarPop.visibility = View.VISIBLE
                // Opening the popup loads the current value into the field, so text left from an
                // earlier edit is not shown.
                tableBarEt.setText(activity.tableBar.toString())
            }
        }
        tableBarEt.imeOptions = EditorInfo.IME_ACTION_DONE
        // Typed entry: Done or Enter applies the number, using the same clamping and saving as the
        // preset cells in setTableBar.
        tableBarEt.setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_DONE || keyEvent?.keyCode == KeyEvent.KEYCODE_ENTER) {
                val barStr = textView.text.toString()
                if (barStr.isNotEmpty()) {
                    // toInt throws NumberFormatException on text that is not a whole number. Only
                    // empty text is skipped.
                    val bar = barStr.toInt()
                    activity.tableBar = bar
                    // The table cannot end before the repeat point. For example, with repeatBar 12
                    // and input 8, tableBar becomes 12.
                    if (activity.repeatBar > bar) {
                        activity.tableBar = activity.repeatBar
                    }
                    activity.songInfor.tableBar = activity.tableBar
                    tableBarBtn.text = activity.tableBar.toString()
                    tableBarPop.visibility = View.GONE
                    activity.rebuildTable()
                    activity.prefsHandler.optionEditor.putInt("tableBar", activity.tableBar)
                    activity.prefsHandler.optionEditor.apply()
                }
                // Returning false does not consume the action, so the editor's default Done
                // handling still runs.
                false
            }
            else false
        }
        setTableBar(tableBarPop)
    }

    /**
     * Makes each TextView cell in the popup's rows a preset length. The loop starts at child 1, so
     * the popup's first child is never scanned.
     */
    private fun setTableBar(tableBarPop: LinearLayout) {
        val barBtn = activity.findViewById<Button>(R.id.tableBarView)
        val rowCount = tableBarPop.childCount
        for (y in 1 until rowCount) {
            val row = tableBarPop.getChildAt(y) as LinearLayout
            val columnCount = row.childCount
            for (x in 0 until columnCount) {
                val cell = row.getChildAt(x)
                if (cell is TextView) {
                    cell.setOnClickListener {
                        // The text is trimmed, so blank cells do nothing when tapped.
                        val bar = cell.text.toString().trim()
                        if (bar.isNotEmpty()) {
                            activity.tableBar = bar.toInt()
                            if (activity.repeatBar > bar.toInt()) {
                                activity.tableBar = activity.repeatBar
                            }
                            activity.songInfor.tableBar = activity.tableBar
                            barBtn.text = activity.tableBar.toString()
                            tableBarPop.visibility = View.GONE
                            activity.rebuildTable()
                            activity.prefsHandler.optionEditor.putInt("tableBar", activity.tableBar)
                            activity.prefsHandler.optionEditor.apply()
                        }
                    }
                }
            }
        }
    }

    /**
     * The button toggles the popup and, when opening it, focuses the field and shows the keyboard.
     * Both the Done key and the confirm button go through doInsertBar.
     */
    private fun insertBar(){
        val insertBarEt = activity.findViewById<EditText>(R.id.insertBarEt)
        val insertBarPop = activity.findViewById<LinearLayout>(R.id.insertBarPop)
        val insertBarBtn = activity.findViewById<ImageButton>(R.id.insertBarBtn)

        insertBarBtn.setOnClickListener {
            if(insertBarPop.visibility == View.VISIBLE) insertBarPop.visibility = View.GONE
            else {
                insertBarPop.visibility = View.VISIBLE
                insertBarEt.requestFocus()
                ViewUtil.showKeyboard(activity)
            }
        }

        insertBarEt.setOnEditorActionListener { textView, actionId, keyEvent ->
            if(actionId == EditorInfo.IME_ACTION_DONE|| keyEvent?.keyCode == KeyEvent.KEYCODE_ENTER) {
                val barStr = textView.text.toString()
                if (barStr.isNotEmpty()) {
                    doInsertBar(barStr.toInt())
                }
                false
            }
            else false
        }

        val doInsertBarBtn = activity.findViewById<Button>(R.id.doInsertBarBtn)
        doInsertBarBtn.setOnClickListener {
            val barStr = insertBarEt.text.toString()
            if(barStr.isNotEmpty()){
                doInsertBar(barStr.toInt())
            }
        }
    }
    /**
     * Shifts sections, chords and loops at or after the focused bar forward by bar bars. It then
     * grows repeatBar and tableBar by the same amount, wherever the focus is. Example: focus on
     * bar 5, insert 2, repeatBar 8, tableBar 16. An entry at bar 5 moves to 7, repeatBar becomes
     * 10 and tableBar 18.
     */
    fun doInsertBar(bar:Int){
        insertBarsInList(activity.sectionList, bar)
        insertBarsInList(activity.chordList, bar)
        insertBarsInList(activity.loopList, bar)
        activity.repeatBar += bar
        activity.songInfor.repeatBar = activity.repeatBar
        activity.tableBar += bar
        activity.songInfor.tableBar = activity.tableBar
        ViewUtil.hideKeyboard(activity)
        val insertBarPop = activity.findViewById<LinearLayout>(R.id.insertBarPop)
        insertBarPop.visibility = View.GONE
        // The table is rebuilt only after all three maps and both counters are updated, so it
        // draws the shifted data.
        activity.rebuildTable()
    }

    /**
     * Shifts every BarChaser key at or after the focused bar by `bar` bars. The map is refilled
     * from a copy with new keys for the moved entries: a key object can be shared with another map
     * (a section and its loop) or be the focused slot's tag, so it is not changed in place.
     */
    private fun <T> insertBarsInList(seleList:TreeMap<BarChaser, T>, bar:Int){
        // All three calls from doInsertBar read the same focused bar, because nothing changes the
        // focus between them.
        val focusedBar = activity.songTable.focusedChaser.bar
        // clone gives a shallow copy. Entries keep their value objects, and only the keys at or
        // after the focus are replaced.
        val newList = seleList.clone() as TreeMap<BarChaser, T>
        seleList.clear()
        for((key, value) in newList) {
            seleList[if (key.bar >= focusedBar) BarChaser(key.bar + bar, key.beat, key.tick) else key] = value
        }
    }

    /**
     * The confirm button makes the focused bar the song's repeat point.
     */
    private fun repeatBar() {
        val tableBarEt = activity.findViewById<EditText>(R.id.tableBarEt)
        val confirm = activity.findViewById<ImageButton>(R.id.confirmLast)
        confirm.setOnClickListener {
            try{
                // When repeatBarSlot is null, the !! throws and the catch only logs it, so the
                // repeat point is still set.
                activity.songTable.repeatBarSlot!!.setBackgroundResource(R.drawable.indicator)
            } catch (e: NullPointerException){e.printStackTrace()}
            activity.repeatBar = activity.songTable.focusedChaser.bar
            if (activity.repeatBar > activity.tableBar) { // 表格延伸到 repeatBar，更新畫面
                activity.tableBar = activity.repeatBar
                activity.songInfor.tableBar = activity.tableBar
                // The popup's field is updated so it shows the extended length the next time it
                // opens.
                tableBarEt.setText(activity.tableBar.toString())
                activity.rebuildTable()
            }
            // songInfor.repeatBar is written after the table may have been extended, so both
            // songInfor values end up in step.
            activity.songInfor.repeatBar = activity.repeatBar
            activity.rebuildTable()
        }
    }

    private fun preCount(){
        val preBarView = activity.findViewById<Button>(R.id.preBarView)?:return
        val preBarPop = activity.findViewById<LinearLayout>(R.id.preBarPop)?:return
        val preBarGroup = activity.findViewById<RadioGroup>(R.id.preBarGroup)?:return
        preBarView.text = activity.preCount.toString()
        // Finds the radio button by name from the current count, for example preCount 1 gives
        // preBar1. It is checked before the listener is attached, so showing the initial state
        // saves nothing.
        val radioBtnID = activity.resources.getIdentifier("preBar" + activity.preCount, "id", activity.packageName)
        val radioBtn = activity.findViewById<RadioButton>(radioBtnID)
        radioBtn.isChecked = true
        preBarView.setOnClickListener {
            if (preBarPop.visibility == View.VISIBLE) {
                preBarPop.visibility = View.GONE
            } else {
                preBarPop.visibility = View.VISIBLE
            }
        }
        preBarGroup.setOnCheckedChangeListener { _, checkedId ->
            activity.preCount = when(checkedId){
                R.id.preBar0 -> 0
                R.id.preBar1 -> 1
                R.id.preBar2 -> 2
                else -> 2
            }
            preBarView.text = activity.preCount.toString()
            preBarPop.visibility = View.GONE
            activity.prefsHandler.optionEditor.putInt("preCount", activity.preCount)
            activity.prefsHandler.optionEditor.apply()
        }
        preBarPop.visibility = View.GONE
    }

    /**
     * Opens NameActivity with the current title as the "name" extra. EXPORT_SONG's name is the
     * action and its ordinal is the request code, so the result can be matched to this request.
     * The new Intent also replaces the activity's intent field.
     */
    private fun export(){
        val expButton = activity.findViewById<ImageButton>(R.id.export)?:return
        expButton.setOnClickListener{
            val intentCode = IntentCode.EXPORT_SONG
            activity.intent = Intent(activity, NameActivity::class.java)
            activity.intent.putExtra("name", activity.title)
            activity.intent.action = intentCode.name
            activity.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivityForResult(activity.intent, intentCode.ordinal)
        }
    }
    /**
     * In the "chord" build the demo button is hidden and no listener is attached. Otherwise each
     * opening of the popup rebuilds the spinner.
     */
    private fun demo(){
        val demoBtn = activity.findViewById<Button>(R.id.demos)?:return
        if (Config.APP_NAME == "chord"){
            demoBtn.visibility = View.GONE
            return
        }
        val demoPop = activity.findViewById<LinearLayout>(R.id.demoPop)
        demoBtn.setOnClickListener {
            if (demoPop.visibility == View.GONE){
                // Querying again on every opening keeps the list in step with the demosong table
                // at that moment.
                setDemo(demoPop)
                demoPop.visibility = View.VISIBLE
            }
            else demoPop.visibility = View.GONE
        }
        demoPop.visibility = View.GONE
    }
    /**
     * Fills the spinner with a placeholder at index 0 and then the song names in cursor order, so
     * spinner position i matches demoArray[i]. Example: 3 rows give an array of size 4 with names
     * at 1 to 3.
     */
    private fun setDemo(demoPop: LinearLayout){

        val queryStr = " SELECT * FROM `demosong`; "
        val cursor = activity.demoDb.rawQuery(queryStr, null)
        val counts = cursor.count
        val demoArray = arrayOfNulls<String>(counts+1)
        demoArray[0] = "-----"
        // With no rows, the loop over 1..0 does not run and the spinner holds only the
        // placeholder.
        cursor.moveToFirst()
        for(i in 1..counts){
            demoArray[i] = cursor.getString(cursor.getColumnIndex("name"))
            cursor.moveToNext()
        }
        cursor.close()
        val spinnerArrayAdapter = ArrayAdapter(
            activity, R.layout.list_inst, demoArray
        )
        val demoSpinner = activity.findViewById<Spinner>(R.id.demoSpinner)
        demoSpinner.adapter = spinnerArrayAdapter
        demoSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Position 0 is the placeholder, so choosing it, including the first selection the
            // spinner reports after the adapter is set, loads nothing.
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                if (position > 0) {
                    // The lookup binds the name as the list read it from the table.
                    val name = demoArray[position] ?: return
                    val queryStr = "SELECT * FROM `demosong` WHERE `name` = ? LIMIT 1; "
                    val cursor = activity.demoDb.rawQuery(queryStr, arrayOf(name))
                    // LIMIT 1 means that when names repeat, only the first matching row's song is
                    // loaded.
                    cursor.moveToFirst()
                    val songJson = cursor.getString(cursor.getColumnIndex("song"))
                    cursor.close()
                    demoPop.visibility = View.GONE
                    // loadData's Boolean result picks the message: true shows the opened notice
                    // and false shows the empty warning.
                    if (activity.loadData(songJson)) {
                        RhinoToast.rhinoToast(activity, RToast.NORMAL, "$name is opened.")
                    } else {
                        RhinoToast.rhinoToast(activity, RToast.WARNING, "$name is empty.")
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
    }

}
