/*
 * Connects the loop screen's buttons to the owning LoopActivity, which holds all the shared state:
 * the loop database and table, the current loop id and JSON, the info fields and the prefs. The
 * constructor installs every listener once. Track buttons are only set up when Config.APP_NAME is
 * "chordplayer". Edit-info loads the first checked row that has loopInfors into the activity, then
 * opens CategoryHandler. The track buttons start JamTrackMixer for a result. The Preset and
 * Userset buttons save the choice and rebuild the activity, and check-all keeps the visible
 * checkboxes and the adapter in step.
 */
package com.alnetec.loopmaker.activity.loop

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Control
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.loopmaker.activity.jamtrack.JamTrackMixer
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.loopmaker.support.util.ViewUtil

import org.json.JSONObject

class LoopControl constructor(context: Context) : Control(context) {

    /**
     * The cast throws ClassCastException unless the context is a LoopActivity, and every method
     * depends on it.
     */
    private val activity = context as LoopActivity

    init {
        editLoopInfor()
        loopPreset()
        checkAll()
        // In other apps the track buttons keep their layout visibility and get no click listener.
        if (Config.APP_NAME == "chordplayer") {
            newTracks()
            editTracks()
        }
    }

    // ***** Methods ***************************************************************************************************************
    private fun editLoopInfor() {
        this.activity.findViewById<ImageButton>(R.id.editLoopInforBtn).setOnClickListener {
            val loopCateView = this.activity.findViewById<LinearLayout>(R.id.loopCateView)
            // The button toggles: a GONE panel means open the editor, and anything else closes it.
            if (loopCateView.visibility == View.GONE) {
                // Returns before curLoopId is touched, so preset loops can never be edited.
                if (this.activity.loopSet == LoopSet.Preset) {
                    RhinoToast.rhinoToast(this.activity, RToast.WARNING, "Preset Read Only")
                    return@setOnClickListener
                }
                // Get values of a select loop
                val loopListRecView = activity.findViewById<RecyclerView>(R.id.jamLoopList)
                // The adapter keeps the checked ids, so a checked row scrolled off screen is found
                // too.
                for (checkedId in (loopListRecView.adapter as? LoopAdapter)?.checkedIds ?: emptySet<String>()) {
                    // Each id is the row's database _id; the first checked row with loopInfors
                    // wins, and later checked rows are ignored.
                    this.activity.curLoopId = checkedId
                    // The id is bound as a query argument and the table name is inserted directly.
                    // curLoopId is set before the check on loopInfors. For example, with checked
                    // ids "3" and "7", where row 3 lacks loopInfors and row 7 has them, curLoopId
                    // ends as "7".
                    val cursor = this.activity.loopDb.rawQuery("SELECT * FROM `${this.activity.loopTable}` WHERE `_id` = ?;", arrayOf(this.activity.curLoopId))
                    cursor.moveToFirst()
                    this.activity.curLoopJStr = cursor.getString(cursor.getColumnIndex("loop"))
                    cursor.close()
                    // Throws JSONException if the stored loop text is not valid JSON.
                    val curLoopJsonObj = JSONObject(this.activity.curLoopJStr)
                    val jInfors = curLoopJsonObj.optJSONObject("loopInfors")
                    if (jInfors != null) {
                        val loopInfor = this.activity.dataHandler.getLoopInfor(jInfors)
                        this.activity.category = loopInfor.category
                        this.activity.style = loopInfor.style
                        this.activity.section = loopInfor.section
                        this.activity.loopName = loopInfor.loopName
                        break
                    }
                }
                // Runs even when nothing was checked; category, style, section and loopName then
                // keep their earlier values.
                CategoryHandler(this.activity, IntentCode.EDIT_INFOR)
            } else {
                val loopCateView = this.activity.findViewById<LinearLayout>(R.id.loopCateView)
                // Closing also hides the soft keyboard, which may still be open from editing the
                // name.
                loopCateView.visibility = View.GONE
                ViewUtil.hideKeyboard(this.activity)
            }
        }
    }

    private fun loopPreset() {
        this.activity.findViewById<Button>(R.id.loopPresetBtn).setOnClickListener {
            this.activity.loopSet = LoopSet.Preset
            // Stores the enum name, so the value is either "Preset" or "Userset". apply() writes
            // in the background before setupActivity reloads the screen.
            this.activity.prefsHandler.optionEditor.putString("loopSet", this.activity.loopSet.name)
            this.activity.prefsHandler.optionEditor.apply()
            this.activity.setupActivity()
        }
        this.activity.findViewById<Button>(R.id.loopUsersetBtn).setOnClickListener {
            this.activity.loopSet = LoopSet.Userset
            this.activity.prefsHandler.optionEditor.putString("loopSet", this.activity.loopSet.name)
            this.activity.prefsHandler.optionEditor.apply()
            this.activity.setupActivity()
        }
    }

    private fun newTracks() {
        this.activity.findViewById<ImageButton>(R.id.newTrackBtn).visibility = View.VISIBLE
        activity.findViewById<ImageButton>(R.id.newTrackBtn).setOnClickListener {
            val intentCode = IntentCode.NEW_TRACK
            val intent = Intent(this.activity, JamTrackMixer::class.java)
            // The action carries the enum name and the request code its ordinal, so the result can
            // be mapped back to NEW_TRACK.
            intent.action = intentCode.name
            intent.putExtra("instrument", this.activity.instrument)
            this.activity.startActivityForResult(intent, intentCode.ordinal)
        }
    }

    private fun editTracks() {
        this.activity.findViewById<ImageButton>(R.id.editTrackBtn).visibility = View.VISIBLE
        this.activity.findViewById<ImageButton>(R.id.editTrackBtn).setOnClickListener {
            // Get a select loop
            val loopListRecView = this.activity.findViewById<RecyclerView>(R.id.jamLoopList)
            // The adapter keeps the checked ids, on screen or not.
            for (curId in (loopListRecView.adapter as? LoopAdapter)?.checkedIds ?: emptySet<String>()) {
                // The raw "loop" JSON of each checked row is handed to the mixer as "jamTrack",
                // and one mixer launch happens per checked id.
                val cursor = this.activity.loopDb.rawQuery("SELECT * FROM `${this.activity.loopTable}` WHERE `_id` = ?;", arrayOf(curId))
                cursor.moveToFirst()
                val jamTrack = cursor.getString(cursor.getColumnIndex("loop"))
                cursor.close()
                val intentCode = IntentCode.EDIT_TRACK
                val intent = Intent(this.activity, JamTrackMixer::class.java)
                intent.action = intentCode.name
                intent.putExtra("jamTrack", jamTrack)
                intent.putExtra("instrument", this.activity.instrument)
                this.activity.startActivityForResult(intent, intentCode.ordinal)
            }
        }
    }

    private fun checkAll() {
        val checkAll = this.activity.findViewById<CheckBox>(R.id.checkAll)
        // The null checks let this control work with layouts that have no check-all box or no loop
        // list.
        if (checkAll != null) {
            val loopListRecView = activity.findViewById<RecyclerView>(R.id.jamLoopList)
            if (loopListRecView != null) {
                // Toggling check all sets the rows currently attached to the list, and the adapter
                // keeps the check for rows scrolled out of view.
                checkAll.setOnCheckedChangeListener { _, isChecked ->
                    for (idx in 0 until loopListRecView.childCount) {
                        // Assumes every attached row's root view is a LinearLayout; any other root
                        // throws ClassCastException.
                        val loopView = loopListRecView.getChildAt(idx) as LinearLayout
                        val checkBox = loopView.findViewById<CheckBox>(R.id.checkBox)
                        checkBox.isChecked = isChecked
                    }
                    (loopListRecView.adapter as? LoopAdapter)?.checkAll(isChecked)
                }
            }
        }
    }
}
