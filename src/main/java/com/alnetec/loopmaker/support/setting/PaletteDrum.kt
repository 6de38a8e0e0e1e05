/*
 * Lets the user pick which drum sounds are shown, storing one boolean per drum name in the
 * "drumSetting" preferences and marking each choice by text color. Touching a drum button plays it
 * on the drum channel and, on release, flips its stored flag. A second preferences file,
 * "userDrum", holds a saved default that setDefault and callDefault copy to and from. Quick-set
 * buttons load or save whole selections as JSON in a table of degreeSetDb whose row id is the
 * button's tag. setButtons must run before quickModeSet, because quickModeSet finds drum buttons
 * by the tags setButtons assigns.
 */
package com.alnetec.loopmaker.support.setting

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.widget.Button
import android.widget.LinearLayout
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.rhino.Channel
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.infor.DrumInfor
import com.alnetec.sequencer.midi.Timing
import org.json.JSONException
import org.json.JSONObject

/**
 * Setting supplies userSetting, userEditor and degreeSetDb, which this class fills or reads.
 */
class PaletteDrum : Setting() {
    private val seleColor = Color.parseColor("#ce0606")
    private val unSeleColor = Color.parseColor("#707070")

    private lateinit var drumInfor: DrumInfor
    private lateinit var drumSetting: SharedPreferences
    private lateinit var drumEditor: SharedPreferences.Editor

    @SuppressLint("CommitPrefEdits")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.palette_drum)

        drumInfor = DrumInfor(this)

        drumSetting = getSharedPreferences("drumSetting", MODE_PRIVATE)
        drumEditor = drumSetting.edit()

        // userSetting and userEditor are inherited and must be set before setDefault or
        // callDefault touch them.
        userSetting = getSharedPreferences("userDrum", MODE_PRIVATE)
        userEditor = userSetting.edit()

        setButtons()
        setNCall()
        quickSet()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun setButtons() {
        // Only buttons nested exactly two levels deep (drumView, then a LinearLayout row, then a
        // Button) are wired; other children are skipped.
        val drumView : LinearLayout = findViewById(R.id.drumView)
        for (i in 0 until drumView.childCount) {
            if (drumView.getChildAt(i) !is LinearLayout) continue
            val row = drumView.getChildAt(i) as LinearLayout
            for (j in 0 until row.childCount) {
                if (row.getChildAt(j) !is Button) continue
                val button = row.getChildAt(j) as Button

                button.setBackgroundResource(R.drawable.btn_quality)
                val id = button.id
                // The layout entry name of the button serves as its label, its tag and its
                // preference key, so the drum names used in DrumInfor must match the layout ids.
                val idStr = resources.getResourceEntryName(id)
                val btn : Button = findViewById(id)
                btn.text = idStr
                btn.tag = idStr
                btn.setTextColor(unSeleColor)
                // A drum with no stored flag counts as shown, so every button starts red on first
                // launch.
                if (drumSetting.getBoolean(idStr, true)) btn.setTextColor(seleColor)
                // Press previews the drum sound, release toggles whether the drum is shown
                btn.setOnTouchListener { view, motionEvent ->
                    if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                        val key = drumInfor.nameToKey(idStr)
                        try {
                            Sequencer.EVENT.noteOn(Channel.drum, key, 90)
                        }catch (e: Exception){
                            e.printStackTrace()
                        }
                        // The note is held for 40 ticks' worth of Timing.TIME_PER_TICK divided by
                        // 1000, used as the postDelayed time.
                        val delay = Timing.TIME_PER_TICK * 40 / 1000
                        Handler().postDelayed({
                            try {
                                Sequencer.EVENT.noteOff(Channel.drum, key)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }, delay)
                    }
                    if (motionEvent.action == MotionEvent.ACTION_UP) {
                        val buttonId = view.id
                        val buttonName = view.resources.getResourceEntryName(buttonId)
                        // The default of true matches the one in setButtons, so an unsaved drum is
                        // first turned off.
                        if (drumSetting.getBoolean(buttonName, true)) {
                            drumEditor.putBoolean(buttonName, false)
                            drumEditor.apply()
                            val btnPct : Button = findViewById(buttonId)
                            btnPct.setTextColor(unSeleColor)
                        } else {
                            drumEditor.putBoolean(buttonName, true)
                            drumEditor.apply()
                            val btnPct2 : Button = findViewById(buttonId)
                            btnPct2.setTextColor(seleColor)
                        }
                    }
                    // Returning false leaves the touch unconsumed, so the button's own
                    // pressed-state and click handling still run.
                    false
                }

            }
        }
    }

    override fun setDefault() {
        // Non-Boolean values are stored as false. Keys already in userDrum but absent here are
        // left untouched.
        val defMap = drumSetting.all
        for ((k, v) in defMap)
            userEditor.putBoolean(k, v as? Boolean ?: false)
        userEditor.apply()
    }

    override fun callDefault() {
        val defMap = userSetting.all
        for ((k, v) in defMap)
            drumEditor.putBoolean(k, v as? Boolean ?: false)
        drumEditor.apply()
        // DrumInfor is rebuilt after the flags change, and setButtons repaints every button and
        // attaches fresh listeners.
        drumInfor = DrumInfor(this)
        setButtons()
    }

    override fun quickModeSet(modeList: List<String>) {
        val drumKeyList = drumInfor.drumKeyList()
        for (it in drumKeyList) {
            val drumKey  = it.name
            // The button is found by the tag set in setButtons, which is the drum name.
            val btn = findViewById<LinearLayout>(R.id.drumView).findViewWithTag<Button>(drumKey)
            if (modeList.contains(drumKey)) {
                drumEditor.putBoolean(drumKey, true)
                // Each drum is written and applied on its own, so the stored flags and colors
                // change one drum at a time.
                drumEditor.apply()
                btn.setTextColor(seleColor)
            } else {
                drumEditor.putBoolean(drumKey, false)
                drumEditor.apply()
                btn.setTextColor(unSeleColor)
            }
        }
    }

    // Click loads a stored quick set, long click stores the current selection into it
    override fun quickSet() {
        for (i in 0 until findViewById<LinearLayout>(R.id.quickSetLayout).childCount) {
            val btn = findViewById<LinearLayout>(R.id.quickSetLayout).getChildAt(i)
            if (btn is Button) {
                btn.setOnClickListener{
                    val drumKeyList = drumInfor.drumKeyList()
                    val appName = Config.APP_NAME
                    // The button's tag must parse as an integer and names the row _id. A
                    // non-numeric tag throws here.
                    val id = btn.tag.toString().toInt()
                    val cursor = degreeSetDb.rawQuery("SELECT * FROM `$appName` WHERE `_id` = $id LIMIT 1;", null)
                    cursor.moveToFirst()
                    val strMap = cursor.getString(cursor.getColumnIndex("set"))
                    // Short values are ignored. For example, "{}" has length 2 and is skipped,
                    // leaving the current selection unchanged.
                    if (strMap.length > 3) {
                        try {
                            val quickSet = JSONObject(strMap)
                            val modeList : MutableList<String> = java.util.ArrayList()
                            for (it in drumKeyList) {
                                val drumKey = it.name
                                // A drum missing from the stored JSON, or one with a non-boolean
                                // value, is treated as hidden.
                                if (quickSet.optBoolean(drumKey, false)) modeList.add(drumKey)
                            }
                            quickModeSet(modeList)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    cursor.close()
                }
                btn.setOnLongClickListener {
                    val drumKeyList = drumInfor.drumKeyList()
                    val quickSet = JSONObject()
                    for (it in drumKeyList) {
                        val drumKey = it.name
                        val selected = it.show
                        try {
                            // The saved JSON maps each drum name to its show flag, which is the
                            // format the click handler reads back.
                            quickSet.put(drumKey, selected)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    val strMap = quickSet.toString()
                    val id = btn.tag.toString().toInt()
                    val appName = Config.APP_NAME
                    // The JSON goes in as a bound argument. The table name and id are spliced into
                    // the SQL text.
                    degreeSetDb.execSQL("UPDATE `$appName` SET `set` = ? WHERE `_id` = $id ;", arrayOf<Any>(strMap))
                    RhinoToast.rhinoToast(this, RToast.NORMAL, "Quick set $id is saved")
                    // Returning false leaves the long press unconsumed, so Android also performs
                    // the click on release, and that click reloads the set just saved.
                    false
                }
            }
        }
    }
}
