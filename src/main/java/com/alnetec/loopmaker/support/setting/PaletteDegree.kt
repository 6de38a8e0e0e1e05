/*
 * Provides a settings screen where the user turns single degrees of the current app variant on or
 * off. onCreate reads Config.APP_NAME and builds three things from DegreeInfor: the chord and note
 * preset name lists, and the rows of degrees to draw. setButtons then makes one tinted button per
 * degree, tagged with its name. Every toggle, preset and quick-set load writes one boolean per
 * degree name into the "degreeSetting" preferences, where a missing key counts as shown. Quick-set
 * buttons read or overwrite a JSON map of those flags in a degreeSetDb row, in a table named after
 * the variant.
 */
package com.alnetec.loopmaker.support.setting

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.sequencer.infor.Degree
import com.alnetec.sequencer.infor.DegreeInfor

import org.json.JSONException
import org.json.JSONObject

/**
 * setting for degree update
 */
class PaletteDegree : Setting() {
    /**
     * Editor for degreeSetting, held for the activity's life. Each write below calls apply() on it
     * straight away.
     */
    private lateinit var degreeEditor: SharedPreferences.Editor
    private lateinit var degreeInfor: DegreeInfor
    /**
     * Degree names that the chord preset switches on. quickModeSet switches every other degree of
     * the variant off.
     */
    private var chordModeList = mutableListOf<String>()
    /**
     * Degree names that the note preset switches on, with the same all-others-off rule.
     */
    private var noteModeList = mutableListOf<String>()
    /**
     * Rows of degrees drawn by setButtons, top to bottom. They are assigned only in the onCreate
     * branches.
     */
    private lateinit var degreeLists: List<List<Degree>>
    /**
     * Text color for a degree whose flag is true. unSeleColor marks a flag that is false.
     */
    private val seleColor = Color.parseColor("#ce0606")
    private val unSeleColor = Color.parseColor("#707070")
    private val degreeText = 18F
    private lateinit var degreeSetting: SharedPreferences

    /**
     * The editor is created here but each change is written later with its own apply(), a pattern
     * the lint check would otherwise flag.
     */
    @SuppressLint("CommitPrefEdits")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.palette_degree)

        degreeInfor = DegreeInfor(this)

        degreeSetting = getSharedPreferences(
            "degreeSetting", Context.MODE_PRIVATE
        )
        degreeEditor = degreeSetting.edit()
        // userSetting and userEditor are inherited from Setting. Here they are pointed at the
        // "userDegree" file.
        userSetting = getSharedPreferences(
            "userDegree", Context.MODE_PRIVATE
        )

        userEditor = userSetting.edit()
        // Each branch fills both preset lists and degreeLists from the same DegreeInfor source,
        // matching degrees by name prefix.
        when (Config.APP_NAME) {
            "guitarloopmaker" -> {
                /**
                 * guitar Gc degree set
                 */
                chordModeList =
                    degreeInfor.guitarDegreeList().filter { it.name.contains("gc_") }.map { it.name }
                        .toMutableList()

                /**
                 * guitar note degree set
                 */
                noteModeList.add("g4_7th")
                noteModeList.add("g4_5th")
                noteModeList.add("g4_3rd")
                noteModeList.add("g4_root")
                noteModeList.add("g3_5th")
                noteModeList.add("g3_3rd")
                noteModeList.add("g3_root")
                noteModeList.add("g2_5th")
                noteModeList.add("g2_root")

                // Four rows: chord degrees, then g5/g4, then g3, then g2/g1 names. A degree
                // matching none of these filters gets no button.
                degreeLists = listOf(
                    degreeInfor.guitarDegreeList().filter { it.name.contains("gc_") },
                    degreeInfor.guitarDegreeList().filter { it.name.contains("g5_") || it.name.contains("g4_") },
                    degreeInfor.guitarDegreeList().filter { it.name.contains("g3_") },
                    degreeInfor.guitarDegreeList()
                        .filter { it.name.contains("g2_") || it.name.contains("g1_") }
                )
            }

            "bassloopmaker" -> {
                /**
                 * bass chord degree set
                 */

                chordModeList.add("b2_3rd")
                chordModeList.add("b2_root")
                chordModeList.add("b1_7th")
                chordModeList.add("b1_5th")
                chordModeList.add("b1_3rd")
                chordModeList.add("b1_root")
                chordModeList.add("b0_5th")
                chordModeList.add("b0_7th")
                // For bass, the note preset turns on every bass degree.
                noteModeList =
                    degreeInfor.bassDegreeList().map { it.name }.toMutableList()

                // Bass uses three rows, split by the b2_, b1_ and b0_ prefixes.
                degreeLists = listOf(
                    degreeInfor.bassDegreeList().filter { it.name.contains("b2_") },
                    degreeInfor.bassDegreeList().filter { it.name.contains("b1_") },
                    degreeInfor.bassDegreeList().filter { it.name.contains("b0_") }
                )
            }

            "keyboardloopmaker" -> {
                chordModeList =
                    degreeInfor.keyboardDegreeList().filter { it.name.contains("kc_") }
                        .map { it.name }
                        .toMutableList()
                // The keyboard chord preset adds the two k2 degrees to every kc_ degree.
                chordModeList.add("k2_5th")
                chordModeList.add("k2_root")
                noteModeList.add("k4_7th")
                noteModeList.add("k4_5th")
                noteModeList.add("k4_3rd")
                noteModeList.add("k4_root")
                noteModeList.add("k3_5th")
                noteModeList.add("k3_3rd")
                noteModeList.add("k3_root")
                noteModeList.add("k2_5th")
                noteModeList.add("k2_root")

                // The keyboard layout mirrors the guitar one, and its last row also takes kf_
                // names.
                degreeLists = listOf(

                    degreeInfor.keyboardDegreeList().filter { it.name.contains("kc_") },
                    degreeInfor.keyboardDegreeList().filter { it.name.contains("k5_") || it.name.contains("k4_") },
                    degreeInfor.keyboardDegreeList().filter { it.name.contains("k3_") },
                    degreeInfor.keyboardDegreeList()
                        .filter { it.name.contains("k2_") || it.name.contains("k1_") || it.name.contains("kf_") }
                )
            }

        }

        /**
         * Init degree set
         */
        setButtons()

        /**
         * mode choice set
         */
        setModeChoice()

        /**
         * quick set section
         */
        quickSet()
    }

    override fun setButtons() {
        // Clears earlier rows so that a repeat call does not stack duplicate buttons.
        findViewById<LinearLayout>(R.id.degreeLayout).removeAllViews()
        degreeLists.forEach {

            val degreeLayout = LinearLayout(this).apply {
                // The row is added to its parent first, because addView assigns
                // LinearLayout.LayoutParams. That makes layoutParams non-null on the next line and
                // lets the MarginLayoutParams cast below succeed.
                this@PaletteDegree.findViewById<LinearLayout>(R.id.degreeLayout).addView(this)
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER
            }
            (degreeLayout.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 20

            // Each row is drawn reversed, so the last degree of a filtered list appears leftmost.
            it.asReversed().forEach { indiDegree ->
                Button(this).apply {
                    setBackgroundResource(R.drawable.btn_degree)
                    textSize = degreeText
                    isAllCaps = false
                    setTextColor(Color.BLACK)
                    typeface = Typeface.DEFAULT_BOLD
                    // Same ordering reason as the row: adding the button to degreeLayout creates
                    // the layoutParams that are sized next.
                    degreeLayout.addView(this)
                    // Buttons are square, a twelfth of Gateway.WIDTH on each side; for example,
                    // 1080 gives 90 by 90.
                    layoutParams.height = Gateway.WIDTH / 12
                    layoutParams.width = Gateway.WIDTH / 12
                    // The tag is the lookup key for both the click listener and quickModeSet's
                    // findViewWithTag.
                    tag = indiDegree.name
                    text = indiDegree.sign

                    // A degree with no stored flag reads as shown, as on the sequence screen.
                    if (degreeSetting.getBoolean(
                            indiDegree.name, true
                        )
                    ) {
                        setTextColor(seleColor)
                    } else {
                        setTextColor(unSeleColor)
                    }
                    // Octaves 0 to 5 each pick a tint. Any other octave keeps white, which under
                    // MULTIPLY leaves the drawable's colors unchanged.
                    var color = "#FFFFFF"
                    when (indiDegree.octave) {
                        0 -> color = "#FFE0B2"
                        1 -> color = "#F0F4C3"
                        2 -> color = "#B2DFDB"
                        3 -> color = "#BBDEFB"
                        4 -> color = "#D1C4E9"
                        5 -> color = "#FFF9C4"
                    }
                    background.setColorFilter(Color.parseColor(color), PorterDuff.Mode.MULTIPLY)

                    setOnClickListener { view ->
                        val button = (view as Button)
                        val degreeName = button.tag as String
                        // Reads the stored flag rather than the text color, with the same true
                        // default, then writes the opposite value.
                        if (degreeSetting.getBoolean(degreeName, true)) {
                            degreeEditor.putBoolean(degreeName, false).apply()
                            button.setTextColor(unSeleColor)
                        } else {
                            degreeEditor.putBoolean(degreeName, true).apply()
                            button.setTextColor(seleColor)
                        }
                    }
                }
            }
        }

    }


    /**
     * quick mode choice
     */
    private fun setModeChoice() {
        // Both preset buttons go through quickModeSet and differ only in the name list they pass.
        findViewById<Button>(R.id.chordMode).setOnClickListener {
            quickModeSet(chordModeList)
        }
        findViewById<Button>(R.id.noteMode).setOnClickListener {
            quickModeSet(noteModeList)
        }

        findViewById<Button>(R.id.close).setOnClickListener {
            // Closing returns RESULT_OK with an empty intent. The flags are already saved in
            // preferences by then.
            outIntent = Intent()
            setResult(RESULT_OK, outIntent)
            finish()
        }
    }

    /**
     * Walks every degree of the variant, not only modeList, so any name absent from the list is
     * written as false. For example, the guitar note preset leaves every gc_ degree off.
     */
    override fun quickModeSet(modeList: List<String>) {
        var degreeList = listOf<Degree>()
        when (Config.APP_NAME) {
            "guitarloopmaker" -> {
                degreeList = degreeInfor.guitarDegreeList()
            }

            "bassloopmaker" -> {
                degreeList = degreeInfor.bassDegreeList()
            }

            "keyboardloopmaker" -> {
                degreeList = degreeInfor.keyboardDegreeList()
            }
        }
        degreeList.forEach { degree ->
            val button =
                findViewById<LinearLayout>(R.id.degreeLayout).findViewWithTag<Button>(degree.name)
            if (modeList.contains(degree.name)) {
                degreeEditor.putBoolean(degree.name, true).apply()
                button.setTextColor(seleColor)
            } else {
                degreeEditor.putBoolean(degree.name, false).apply()
                button.setTextColor(unSeleColor)
            }
        }
    }

    override fun quickSet() {

        // Each Button child of quickSetLayout is a slot. Its tag must parse as an integer, because
        // it is used as the row id in degreeSetDb.
        repeat(findViewById<LinearLayout>(R.id.quickSetLayout).childCount) {

            val button = findViewById<LinearLayout>(R.id.quickSetLayout).getChildAt(it)
            if (button is Button) {
                button.setOnClickListener {
                    var degreeList = listOf<Degree>()
                    when (Config.APP_NAME) {
                        "guitarloopmaker" -> {
                            degreeList = degreeInfor.guitarDegreeList()
                        }

                        "bassloopmaker" -> {
                            degreeList = degreeInfor.bassDegreeList()
                        }

                        "keyboardloopmaker" -> {
                            degreeList = degreeInfor.keyboardDegreeList()
                        }
                    }

                    // The table name is the variant and the tag becomes _id. Only the first
                    // matching row is read.
                    val defaultSetCursor = degreeSetDb.rawQuery(
                        "SELECT * FROM `" + Config.APP_NAME + "` WHERE `_id` = " + button.tag.toString()
                            .toInt() + " LIMIT 1;", null
                    )
                    defaultSetCursor.moveToFirst()
                    val defaultSetString = defaultSetCursor.getString(
                        defaultSetCursor.getColumnIndex("set")
                    )
                    // Strings of three characters or fewer, such as "{}" with length 2, are
                    // treated as empty and leave the current flags untouched.
                    if (defaultSetString.length > 3) {
                        try {
                            val defaultSetJSON = JSONObject(defaultSetString)
                            val defaultModeList = mutableListOf<String>()
                            degreeList.forEach { degree ->
                                val name = degree.name
                                // A degree missing from the stored JSON counts as off, unlike the
                                // true default used for the preferences.
                                if (defaultSetJSON.optBoolean(name, false)) {
                                    defaultModeList.add(name)
                                }
                            }
                            // Reuses quickModeSet, so loading a slot replaces every flag and every
                            // button color at once.
                            quickModeSet(defaultModeList)

                        } catch (e: JSONException) {
                            // Malformed JSON is only logged, and the flags stay as they were.
                            e.printStackTrace()
                        }
                    }

                    // The cursor is reached and closed whether or not parsing succeeded, since the
                    // catch does not rethrow.
                    defaultSetCursor.close()

                }

                button.setOnLongClickListener {
                    var degreeList = listOf<Degree>()
                    when (Config.APP_NAME) {
                        "guitarloopmaker" -> {
                            degreeList = degreeInfor.guitarDegreeList()
                        }

                        "bassloopmaker" -> {
                            degreeList = degreeInfor.bassDegreeList()
                        }

                        "keyboardloopmaker" -> {
                            degreeList = degreeInfor.keyboardDegreeList()
                        }
                    }

                    // Saves each degree's show value from DegreeInfor under its name, in the same
                    // shape the click handler reads back.
                    val defaultSetJSON = JSONObject()
                    degreeList.forEach { degree ->
                        try {
                            defaultSetJSON.put(degree.name, degree.show)
                        } catch (e: JSONException) {
                            e.printStackTrace()

                        }
                    }
                    val defaultSetString = defaultSetJSON.toString()
                    // The JSON is bound as a parameter, while the table name and the integer _id
                    // are joined into the SQL text.
                    degreeSetDb.execSQL(
                        "UPDATE `" + Config.APP_NAME + "` SET `set` = ? WHERE `_id` = " + button.tag.toString()
                            .toInt() + " ;", arrayOf(defaultSetString)
                    )

                    // The toast repeats the slot number parsed from the tag.
                    RhinoToast.rhinoToast(this, RToast.NORMAL, "Quick set " + button.tag.toString().toInt() + " is saved")
                    // Returning false reports the long click as not consumed.
                    false
                }
            }
        }

    }
}
