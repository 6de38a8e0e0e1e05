/*
 * Connects the sequence screen's controls to state held on the owning SeqActivity. The controls
 * cover bar count, subdivision, sample chord, voicing, top note, display latency, import and
 * extract. Each handler writes the new value to an activity field, mirrors it into
 * activity.loopInfor where the loop carries it, and persists it through
 * prefsHandler.optionEditor.apply(). Bar and subdivision changes also call rebuildTable(). Every
 * popup starts GONE and is toggled by its own button, and radio listeners are detached while the
 * current value is checked in code, so restoring state does not count as a user change.
 */
package com.alnetec.loopmaker.activity.sequence

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Control
import com.alnetec.loopmaker.activity.song.drum.DrumSong
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.loopmaker.support.util.ViewUtil
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.note.Note
import com.alnetec.sequencer.note.Octave
import com.alnetec.sequencer.rhythm.SubdivConvert
import com.alnetec.sequencer.rhythm.Subdivision
import com.alnetec.sequencer.voicing.GuitarVoicing
import com.alnetec.sequencer.voicing.KeyVoicing

/**
 * Holds no state of its own beyond the activity reference and a highlight colour; all values live
 * on SeqActivity and in its preferences.
 */
class SeqControl(context: Context) : Control(context) {

    /**
     * The cast throws ClassCastException when the context is not a SeqActivity, so the class can
     * only be built from that screen.
     */
    val activity: SeqActivity = context as SeqActivity
    /**
     * Marks the selected octave and degree buttons in topNote; unselected ones are set to
     * Color.BLACK.
     */
    internal val seleColor = Color.parseColor("#ce0606")

    /**
     * Runs all wiring once at construction; every helper looks views up by id, so the activity's
     * layout must already be set.
     */
    init {

        setSize()
        more()
        song()
        bar()
        division()
        latency()
        sampleChord()
        import()
        extract()

    }

    private fun setSize() {

        // Integer division truncates: a Gateway.HEIGHT of 1400 gives 200, and 1405 also gives 200;
        // both rows get the same height.
        val modeHeight = Gateway.HEIGHT / 7

        val moreCtr = activity.findViewById<View>(R.id.moreCtr)
        val moreLP = moreCtr.layoutParams
        moreLP.height = modeHeight
        val mainCtr = activity.findViewById<View>(R.id.mainCtr)
        val mainLP = mainCtr.layoutParams
        mainLP.height = modeHeight

    }

    /**
     * The extra control row starts hidden and each press of the image button flips it between
     * VISIBLE and GONE.
     */
    private fun more() {

        activity.findViewById<ImageButton>(R.id.moreImgBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (activity.findViewById<View>(R.id.moreCtr).visibility == View.GONE) {
                    activity.findViewById<View>(R.id.moreCtr).visibility = View.VISIBLE
                } else {
                    activity.findViewById<View>(R.id.moreCtr).visibility = View.GONE
                }
            }
        })
        activity.findViewById<View>(R.id.moreCtr).visibility = View.GONE

    }

    /**
     * In modiMode the icon turns red and a press returns the loop to the caller. Otherwise it
     * opens DrumSong when the app name is "drumloopmaker" and PlayerSong for any other name.
     */
    private fun song() {

        if (activity.modiMode) {
            activity.findViewById<ImageButton>(R.id.song).setImageResource(R.drawable.ic_song_red)
        }
        activity.findViewById<ImageButton>(R.id.song).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {

                // Playback is stopped before leaving the screen on both paths.
                activity.stopTable()
                if(activity.modiMode){
                    backToSongWith()
                }else{
                    var intent: Intent
                    if (Config.APP_NAME == "drumloopmaker"){
                        intent = Intent(activity, DrumSong::class.java)
                    }else{
                        intent = Intent(activity, PlayerSong::class.java)
                    }
                    // REORDER_TO_FRONT brings an already running instance of the song activity
                    // forward instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    activity.startActivity(intent)
                }

            }
        })

    }

    /**
     * Clears modiMode, serialises the loop map to JSON under the "loop" extra and finishes with
     * RESULT_OK. For the drum app it also echoes back the "position" int it was started with,
     * defaulting to 0, so the caller receives the position it sent.
     */
    internal fun backToSongWith(){

        activity.modiMode = false
        val json = activity.loopMapToJson()
        val intent = Intent()
        intent.putExtra("loop", json)
        if (Config.APP_NAME == "drumloopmaker") {
            intent.putExtra("position", activity.intent.getIntExtra("position", 0))
        }
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()

    }

    private fun bar() {

        // The label shows the stored bar count before any interaction.
        activity.findViewById<Button>(R.id.barView).text = activity.sampleBar.toString()

        activity.findViewById<Button>(R.id.barView).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {

                if (activity.findViewById<LinearLayout>(R.id.loopBarPop).visibility == View.GONE) {
                    activity.findViewById<LinearLayout>(R.id.loopBarPop).visibility = View.VISIBLE
                    // The radios are re-synced from sampleBar on every opening, not only once.
                    setBarRadio()
                } else {
                    activity.findViewById<LinearLayout>(R.id.loopBarPop).visibility = View.GONE
                }

            }

        })
        activity.findViewById<LinearLayout>(R.id.loopBarPop).visibility = View.GONE

    }

    /**
     * Listeners are removed first so that checking a radio or filling the field in code does not
     * call saveBar. The radio is found by a tag equal to sampleBar as text. If none matches, for
     * example sampleBar 12 with no radio tagged "12", the number goes into the field and the group
     * is cleared.
     */
    internal fun setBarRadio(){

        activity.findViewById<EditText>(R.id.barEt).setOnEditorActionListener(null)
        activity.findViewById<RadioGroup>(R.id.barGroup).setOnCheckedChangeListener(null)

        val barRadioBtn = activity.findViewById<RadioGroup>(R.id.barGroup)
            .findViewWithTag<RadioButton>(activity.sampleBar.toString())
        if(barRadioBtn != null){
            barRadioBtn.isChecked = true
            activity.findViewById<EditText>(R.id.barEt).setText("")
        }else{
            activity.findViewById<EditText>(R.id.barEt).setText(activity.sampleBar.toString())
            activity.findViewById<RadioGroup>(R.id.barGroup).clearCheck()
        }
        // A fresh listener is attached on each opening and replaces the one set before.
        activity.findViewById<RadioGroup>(R.id.barGroup).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {

                // Emptying the field keeps only one source visibly selected, the radio.
                activity.findViewById<EditText>(R.id.barEt).setText("")
                val radioButton = group.findViewById<RadioButton>(checkedId)
                // Radio tags must be numeric strings, since the tag text is parsed straight to
                // Int.
                activity.sampleBar = radioButton.tag.toString().toInt()
                saveBar()

            }
        })
        activity.findViewById<EditText>(R.id.barEt).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {

                // Only the IME Done action or an Enter key event goes on to read the field.
                if (actionId != EditorInfo.IME_ACTION_DONE && event!!.keyCode != KeyEvent.KEYCODE_ENTER) {
                    return false
                }
                if ((activity.findViewById<EditText>(R.id.barEt).text != null)) {
                    val input = activity.findViewById<EditText>(R.id.barEt).text.toString()

                    // Non-numeric input is ignored and the popup stays open with the text as
                    // typed.
                    if (RhinoUtil.isNumeric(input)) {
                        activity.sampleBar = Integer.parseInt(input)
                        saveBar()
                    }
                }

                // Returning false leaves the default handling of the editor action to the system.
                return false

            }
        })

    }

    /**
     * Hides the popup, updates the label, copies the count into loopInfor and rebuilds the table
     * for the new length. It then persists the count as "sampleBar"; apply() commits in memory at
     * once and writes to disk in the background.
     */
    internal fun saveBar(){

        activity.findViewById<LinearLayout>(R.id.loopBarPop).visibility = View.GONE
        activity.findViewById<Button>(R.id.barView).text = activity.sampleBar.toString()
        activity.loopInfor.sampleBar = activity.sampleBar
        activity.rebuildTable()
        activity.prefsHandler.optionEditor.putInt("sampleBar", activity.sampleBar)
        activity.prefsHandler.optionEditor.apply()

    }

    private fun division() {

        if(activity.instrument == "drum"){
            if (activity.findViewById<RadioButton>(R.id.div_8).visibility == View.GONE) {

            }
        }else{

            if (activity.findViewById<RadioButton>(R.id.div_8).visibility == View.VISIBLE) {

            }

        }

        // The label text comes from Subdivision.subdivToString of the stored value.
        activity.findViewById<Button>(R.id.divView).text = Subdivision.subdivToString(activity.subdivision)

        activity.findViewById<Button>(R.id.divView).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {

                if (activity.findViewById<LinearLayout>(R.id.divPop).visibility == View.GONE) {
                    activity.findViewById<LinearLayout>(R.id.divPop).visibility = View.VISIBLE
                } else {
                    activity.findViewById<LinearLayout>(R.id.divPop).visibility = View.GONE
                }

            }

        })

        // The radio id is resolved by name, so a subdivision value N selects the button whose id
        // is div_N.
        val divId = activity.resources.getIdentifier("div_" + activity.subdivision, "id", activity.packageName)
        val divRadioBtn = activity.findViewById<RadioGroup>(R.id.divGroup).findViewById<RadioButton>(divId)
        // The group listener is detached before the initial check, so restoring the saved
        // subdivision triggers no conversion, rebuild or save.
        activity.findViewById<RadioGroup>(R.id.divGroup).setOnCheckedChangeListener(null)
        divRadioBtn.isChecked = true

        // The switch is set before its listener is attached, so restoring the flag does not
        // rewrite the preference.
        activity.findViewById<Switch>(R.id.converter).isChecked = activity.convertFlag

        activity.findViewById<Switch>(R.id.converter).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

                activity.convertFlag = isChecked
                activity.prefsHandler.optionEditor.putBoolean("convert", activity.convertFlag)
                activity.prefsHandler.optionEditor.apply()

            }
        })

        // Maps the checked radio to a Subdivision constant; div_3, div_6 and div_8 also reset
        // swing to 0. The pattern is then optionally converted, labels are refreshed, loopInfor is
        // updated, the table rebuilt and the subdivision persisted. Swing goes only to loopInfor
        // here, not to preferences.
        activity.findViewById<RadioGroup>(R.id.divGroup).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {

                // The old value is captured before it is overwritten, because the converter needs
                // both the source and the target grid.
                val fromSubdiv = activity.subdivision

                if (checkedId == R.id.div_2) {
                    activity.subdivision = Subdivision.eight
                } else if (checkedId == R.id.div_3) {
                    activity.subdivision = Subdivision.eight_tri
                    activity.swing = 0
                } else if (checkedId == R.id.div_4) {
                    activity.subdivision = Subdivision.sixteen
                } else if (checkedId == R.id.div_6) {
                    activity.subdivision = Subdivision.sixteen_tri
                    activity.swing = 0
                } else if (checkedId == R.id.div_8) {
                    activity.subdivision = Subdivision.thirtytwo
                    activity.swing = 0
                }

                // With the switch off the pattern is kept unchanged and simply read under the new
                // grid.
                if (activity.convertFlag) {
                    activity.samplePattern = SubdivConvert(activity.samplePattern).convert(fromSubdiv, activity.subdivision)
                }

                activity.findViewById<Button>(R.id.divView).text =Subdivision.subdivToString(activity.subdivision)
                // The swing label is refreshed because the triplet and thirty-second choices may
                // just have zeroed it.
                activity.findViewById<Button>(R.id.swingView).text = activity.swing.toString() + "%"

                activity.loopInfor.subdivision = activity.subdivision
                activity.loopInfor.swing = activity.swing
                activity.rebuildTable()
                activity.prefsHandler.optionEditor.putInt("subdivision", activity.subdivision)
                activity.prefsHandler.optionEditor.apply()

                activity.findViewById<LinearLayout>(R.id.divPop).visibility = View.GONE

            }
        })
        activity.findViewById<LinearLayout>(R.id.divPop).visibility = View.GONE

    }

    /**
     * The drum app hides the chord button and skips all chord, voicing and top-note wiring. Chords
     * are strings such as "C:ma:C"; only three are handled, and any other string is shown and
     * selected as the dominant seventh.
     */
    private fun sampleChord() {

        if (Config.APP_NAME == "drumloopmaker") {
            activity.findViewById<Button>(R.id.chordView).visibility = View.GONE
            return
        }

        activity.findViewById<Button>(R.id.chordView).text = sampleChord(activity.sampleChord)

        // Chord
        activity.findViewById<Button>(R.id.chordView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                if (activity.findViewById<LinearLayout>(R.id.chordPop).visibility == View.GONE) {

                    activity.findViewById<LinearLayout>(R.id.chordPop).visibility = View.VISIBLE

                    // Guitar also opens the voicing popup and keyboard opens voicing and top note;
                    // other instruments get only the chord popup. Closing hides all three.
                    when(activity.instrument){
                        "guitar" -> {
                            activity.findViewById<LinearLayout>(R.id.voicePop).visibility = View.VISIBLE
                        }
                        "keyboard" -> {
                            activity.findViewById<LinearLayout>(R.id.voicePop).visibility = View.VISIBLE
                            activity.findViewById<LinearLayout>(R.id.topNotePop).visibility = View.VISIBLE
                        }
                    }

                } else {

                    activity.findViewById<LinearLayout>(R.id.chordPop).visibility = View.GONE
                    activity.findViewById<LinearLayout>(R.id.voicePop).visibility = View.GONE
                    activity.findViewById<LinearLayout>(R.id.topNotePop).visibility = View.GONE

                }

            }
        })

        // Detached before the saved chord is checked so the check does not re-save it.
        activity.findViewById<RadioGroup>(R.id.chordGroup).setOnCheckedChangeListener(null)
        val chordRadioBtn = activity.findViewById<RadioButton>(getChordId(activity.sampleChord))
        chordRadioBtn.isChecked = true

        activity.findViewById<RadioGroup>(R.id.chordGroup).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {

            override fun onCheckedChanged(radiogroup: RadioGroup, checkedId: Int) {

                if (checkedId == R.id.chord_ma) {

                    activity.sampleChord = "C:ma:C"

                } else if (checkedId == R.id.chord_mi) {

                    activity.sampleChord = "C:mi:C"

                } else if (checkedId == R.id.chord_dom_7) {

                    activity.sampleChord = "C:dom_7:C"

                } else {

                    activity.sampleChord = "C:dom_7:C"

                }
                activity.findViewById<Button>(R.id.chordView).text = sampleChord(activity.sampleChord)
                // Unlike bar and subdivision, a chord change does not rebuild the table.
                activity.loopInfor.sampleChord = activity.sampleChord
                activity.prefsHandler.optionEditor.putString("sampleChord", activity.sampleChord)
                activity.prefsHandler.optionEditor.apply()

            }
        })
        activity.findViewById<LinearLayout>(R.id.chordPop).visibility = View.GONE

        // Voicing is offered to the guitar and keyboard apps, and the top-note picker only to the
        // keyboard app.
        when(Config.APP_NAME){
            "guitarloopmaker" -> {
                voicing()
            }
            "keyboardloopmaker" -> {
                voicing()
                topNote()
            }
        }

    }

    /**
     * Builds an ordered id-to-label map for the current app; LinkedHashMap keeps the buttons in
     * the listed order. The radios sit in a GridLayout rather than a RadioGroup, so the listener
     * below keeps them mutually exclusive by hand.
     */
    private fun voicing(){

        val voicingMap = LinkedHashMap<Int, String>()

        when(Config.APP_NAME){
            "guitarloopmaker" -> {
                voicingMap[GuitarVoicing.OPEN] = GuitarVoicing.gtToStr(GuitarVoicing.OPEN)
                voicingMap[GuitarVoicing.POWER] = GuitarVoicing.gtToStr(GuitarVoicing.POWER)
                voicingMap[GuitarVoicing.MOVE] = GuitarVoicing.gtToStr(GuitarVoicing.MOVE)
                voicingMap[GuitarVoicing.TOP4] = GuitarVoicing.gtToStr(GuitarVoicing.TOP4)
                voicingMap[GuitarVoicing.MID4] = GuitarVoicing.gtToStr(GuitarVoicing.MID4)
                voicingMap[GuitarVoicing.BIG] = GuitarVoicing.gtToStr(GuitarVoicing.BIG)
            }
            "keyboardloopmaker" -> {
                voicingMap[KeyVoicing.VO_3_CLOSE] = KeyVoicing.keyToStr(KeyVoicing.VO_3_CLOSE)
                voicingMap[KeyVoicing.VO_3_OPEN] = KeyVoicing.keyToStr(KeyVoicing.VO_3_OPEN)
                voicingMap[KeyVoicing.VO_4_CLOSE] = KeyVoicing.keyToStr(KeyVoicing.VO_4_CLOSE)
                voicingMap[KeyVoicing.VO_4_DROP_2] = KeyVoicing.keyToStr(KeyVoicing.VO_4_DROP_2)
                voicingMap[KeyVoicing.VO_4_DROP_2_4] = KeyVoicing.keyToStr(KeyVoicing.VO_4_DROP_2_4)
                voicingMap[KeyVoicing.VO_5_PAD] = KeyVoicing.keyToStr(KeyVoicing.VO_5_PAD)
            }
        }

        // Any grid added by an earlier call sits at child index 1 and is removed, so repeated
        // calls do not stack grids.
        if(activity.findViewById<LinearLayout>(R.id.voicePop).getChildAt(1) != null) {
            activity.findViewById<LinearLayout>(R.id.voicePop).removeViewAt(1)
        }
        val voiceGrid = activity.layoutInflater.inflate(R.layout.layout_voice_radiobutton, activity.findViewById(R.id.voicePop), false) as GridLayout
        activity.findViewById<LinearLayout>(R.id.voicePop).addView(voiceGrid, 1)

        for ((key, label) in voicingMap) {
            val voicingRadio = activity.layoutInflater.inflate(R.layout.slot_radiobutton, voiceGrid, false) as RadioButton
            // The tag is the Int key, and findViewWithTag matches by equals, so lookups must use
            // Int keys, not strings.
            voicingRadio.tag = key
            voicingRadio.text = label
            voiceGrid.addView(voicingRadio)
            voicingRadio.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

                    // Only the newly checked button acts; unchecking the others re-enters this
                    // listener with false and does nothing, which stops the recursion.
                    if (isChecked) {
                        for ((voicingKey, voicingLabel) in voicingMap) {
                            if (voicingKey != buttonView.tag) {
                                val voicingRadioReset = voiceGrid.findViewWithTag<RadioButton>(voicingKey)
                                voicingRadioReset.isChecked = false
                            } else {
                                activity.voicing = voicingKey
                                // The chord button's text is replaced by the voicing label.
                                activity.findViewById<Button>(R.id.chordView).text = voicingLabel
                                activity.loopInfor.voicing = activity.voicing
                                activity.prefsHandler.optionEditor.putInt("voicing", activity.voicing)
                                activity.prefsHandler.optionEditor.apply()
                            }
                        }
                    }
                }
            })
        }
        // This initial check fires the listener, so on setup the saved voicing is written to
        // loopInfor and preferences again and its label replaces the chord name on chordView.
        val voicingRadioBtn = voiceGrid.findViewWithTag<RadioButton>(activity.voicing)
        voicingRadioBtn.isChecked = true

    }

    /**
     * The top note is split into an octave range, 3, 4 or 5, and a degree offset from that
     * octave's C, so topNote = C_range + degree. The three locals are captured by all click
     * closures and shared between them for as long as the listeners live.
     */
    private fun topNote(){

        var start = Note.C_4
        // These defaults, range 4 and degree 7, remain when topNote lies in none of the three
        // ranges.
        var topDegree = 7
        var topRange = 4

        // Picks the first range whose set contains topNote. For example, topNote equal to Note.C_4
        // + 5 inside octRange_4 gives range 4 and degree 5.
        when(true){
            Octave.octRange_3.contains(activity.topNote) -> {
                topRange = 3
                topDegree = activity.topNote - Note.C_3
                activity.findViewById<Button>(R.id.range_3).setTextColor(seleColor)
                activity.findViewById<Button>(R.id.range_4).setTextColor(Color.BLACK)
                activity.findViewById<Button>(R.id.range_5).setTextColor(Color.BLACK)
            }
            Octave.octRange_4.contains(activity.topNote) -> {
                topRange = 4
                topDegree = activity.topNote - Note.C_4
                activity.findViewById<Button>(R.id.range_3).setTextColor(Color.BLACK)
                activity.findViewById<Button>(R.id.range_4).setTextColor(seleColor)
                activity.findViewById<Button>(R.id.range_5).setTextColor(Color.BLACK)
            }
            Octave.octRange_5.contains(activity.topNote) -> {
                topRange = 5
                topDegree = activity.topNote - Note.C_5
                activity.findViewById<Button>(R.id.range_3).setTextColor(Color.BLACK)
                activity.findViewById<Button>(R.id.range_4).setTextColor(Color.BLACK)
                activity.findViewById<Button>(R.id.range_5).setTextColor(seleColor)
            }
            else -> {}
        }

        // Every degree button is reset to black and the one tagged with the degree text is
        // highlighted; children must be Buttons tagged "0", "1" and so on.
        for(i in 0 until activity.findViewById<LinearLayout>(R.id.topNoteLine2).childCount){

            val child = activity.findViewById<LinearLayout>(R.id.topNoteLine2).getChildAt(i) as Button
            child.setTextColor(Color.BLACK)

        }
        val degreeBtnReset = activity.findViewById<LinearLayout>(R.id.topNoteLine2).findViewWithTag<Button>(topDegree.toString())
        degreeBtnReset.setTextColor(seleColor)


        // A range button's tag selects the octave and keeps the current degree; with degree 7,
        // pressing 5 gives topNote = Note.C_5 + 7.
        for(i in 0 until activity.findViewById<LinearLayout>(R.id.topNoteLine1).childCount){
            val child = activity.findViewById<LinearLayout>(R.id.topNoteLine1).getChildAt(i) as Button
            child.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {

                    topRange = v.tag.toString().toInt()
                    when(topRange){
                        3 -> {
                            start = Note.C_3
                            activity.findViewById<Button>(R.id.range_3).setTextColor(seleColor)
                            activity.findViewById<Button>(R.id.range_4).setTextColor(Color.BLACK)
                            activity.findViewById<Button>(R.id.range_5).setTextColor(Color.BLACK)
                        }
                        4 -> {
                            start = Note.C_4
                            activity.findViewById<Button>(R.id.range_3).setTextColor(Color.BLACK)
                            activity.findViewById<Button>(R.id.range_4).setTextColor(seleColor)
                            activity.findViewById<Button>(R.id.range_5).setTextColor(Color.BLACK)
                        }
                        5 -> {
                            start = Note.C_5
                            activity.findViewById<Button>(R.id.range_3).setTextColor(Color.BLACK)
                            activity.findViewById<Button>(R.id.range_4).setTextColor(Color.BLACK)
                            activity.findViewById<Button>(R.id.range_5).setTextColor(seleColor)
                        }
                    }
                    activity.topNote = start + topDegree
                    activity.loopInfor.topNote = activity.topNote
                    activity.prefsHandler.optionEditor.putInt("topNote", activity.topNote)
                    activity.prefsHandler.optionEditor.apply()

                }
            })
        }

        // A degree button keeps the current range and recomputes start from topRange, because
        // start may still hold its initial C_4 when the saved range was 3 or 5.
        for(i in 0 until activity.findViewById<LinearLayout>(R.id.topNoteLine2).childCount){
            val child = activity.findViewById<LinearLayout>(R.id.topNoteLine2).getChildAt(i) as Button
            child.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View) {

                    topDegree = v.tag.toString().toInt()
                    when(topRange){
                        3 -> {
                            start = Note.C_3
                        }
                        4 -> {
                            start = Note.C_4
                        }
                        5 -> {
                            start = Note.C_5
                        }
                    }
                    activity.topNote = start + topDegree
                    activity.loopInfor.topNote = activity.topNote
                    activity.prefsHandler.optionEditor.putInt("topNote", activity.topNote)
                    activity.prefsHandler.optionEditor.apply()

                    for(i in 0 until activity.findViewById<LinearLayout>(R.id.topNoteLine2).childCount){

                        val child = activity.findViewById<LinearLayout>(R.id.topNoteLine2).getChildAt(i) as Button
                        child.setTextColor(Color.BLACK)

                    }
                    val degreeBtnReset = activity.findViewById<LinearLayout>(R.id.topNoteLine2).findViewWithTag<Button>(topDegree.toString())
                    degreeBtnReset.setTextColor(seleColor)

                }
            })
        }

    }

    /**
     * Maps the chord string to its radio's id by resource name; unknown strings resolve to
     * chord_dom_7.
     */
    private fun getChordId(str: String): Int {

        return when (str) {
            "C:ma:C" -> {
                activity.resources.getIdentifier("chord_ma", "id", activity.packageName)
            }
            "C:mi:C" -> {
                activity.resources.getIdentifier("chord_mi", "id", activity.packageName)
            }
            "C:dom_7:C" -> {
                activity.resources.getIdentifier("chord_dom_7", "id", activity.packageName)
            }
            else -> {
                activity.resources.getIdentifier("chord_dom_7", "id", activity.packageName)
            }
        }

    }

    /**
     * Gives the chord symbol shown on the chord button; unknown strings display as "C7".
     */
    internal fun sampleChord(str: String): String {

        return when (str) {
            "C:ma:C" -> {
                "C"
            }
            "C:mi:C" -> {
                "Cm"
            }
            "C:dom_7:C" -> {
                "C7"
            }
            else -> {
                "C7"
            }
        }

    }

    /**
     * The seek bar maps progress 50 to zero latency, with each step worth 10 units. For example,
     * VIEW_LATENCY -120 gives progress 62, and progress 62 gives back -120. Integer division drops
     * remainders, so -125 shows as progress 62 and becomes -120 after the next drag.
     */
    private fun latency(){

        activity.findViewById<LinearLayout>(R.id.adjPop).visibility = View.GONE

        activity.findViewById<Button>(R.id.adjView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (activity.findViewById<LinearLayout>(R.id.adjPop).visibility == View.GONE) {
                    activity.findViewById<LinearLayout>(R.id.adjPop).visibility = View.VISIBLE
                    // While open, the button shows the negated latency; when closed, it shows the
                    // sync string.
                    activity.findViewById<Button>(R.id.adjView).text = (-Timing.VIEW_LATENCY).toString()
                } else {
                    activity.findViewById<LinearLayout>(R.id.adjPop).visibility = View.GONE
                    activity.findViewById<Button>(R.id.adjView).text = activity.resources.getString(R.string.sync)
                }
            }
        })
        // Progress is set before the listener is attached, so the initial position writes nothing.
        activity.findViewById<SeekBar>(R.id.adjSeekBar).progress = -Timing.VIEW_LATENCY / 10 + 50
        activity.findViewById<SeekBar>(R.id.adjSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The shared Timing.VIEW_LATENCY changes on every progress step whether or not the
                // user caused it. It is persisted only when a drag ends.
                Timing.VIEW_LATENCY = -((progress - 50) * 10)
                activity.findViewById<Button>(R.id.adjView).text = (-Timing.VIEW_LATENCY).toString()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                activity.prefsHandler.optionEditor.putInt("viewLatency", Timing.VIEW_LATENCY)
                activity.prefsHandler.optionEditor.apply()
            }
        })

    }

    /**
     * The import button is optional in the layout; without it nothing is wired.
     */
    private fun import(){

        if(activity.findViewById<Button>(R.id.importBtn) == null){
            return
        }
        activity.findViewById<Button>(R.id.importBtn).setOnClickListener(SeqControlImportListener(this))

    }

    /**
     * Toggles the extract popup, focusing the start-bar field and showing the keyboard on open and
     * hiding the keyboard on close. Done, Next, Enter or Tab in the start field moves focus to the
     * end field. Done or Enter there, or the extract button, runs activity.doExtract and hides the
     * keyboard.
     */
    private fun extract(){

        activity.findViewById<Button>(R.id.extractBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                if(activity.findViewById<LinearLayout>(R.id.extractPop).visibility == View.GONE) {
                    activity.findViewById<LinearLayout>(R.id.extractPop).visibility = View.VISIBLE
                    // Focus is requested before the keyboard is shown, so typing goes into the
                    // start-bar field.
                    activity.findViewById<EditText>(R.id.extractStartBarEt).requestFocus()
                    ViewUtil.showKeyboard(activity)
                }else{
                    activity.findViewById<LinearLayout>(R.id.extractPop).visibility = View.GONE
                    ViewUtil.hideKeyboard(activity)
                }

            }
        })
        activity.findViewById<EditText>(R.id.extractStartBarEt).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {

                if ((actionId != EditorInfo.IME_ACTION_DONE) && (actionId != EditorInfo.IME_ACTION_NEXT) &&
                    (event!!.keyCode != KeyEvent.KEYCODE_ENTER) && (event.keyCode != KeyEvent.KEYCODE_TAB)) {
                    return false
                }
                activity.findViewById<EditText>(R.id.extractEndBarEt).requestFocus()

                return false

            }
        })
        activity.findViewById<EditText>(R.id.extractEndBarEt).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {

                if ((actionId != EditorInfo.IME_ACTION_DONE) && (event!!.keyCode != KeyEvent.KEYCODE_ENTER)) {
                    return false
                }
                // The extract runs with whatever the two fields hold; the popup is left as it is.
                activity.doExtract()
                ViewUtil.hideKeyboard(activity)

                return false

            }
        })
        activity.findViewById<Button>(R.id.doExtractBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                activity.doExtract()
                ViewUtil.hideKeyboard(activity)
            }
        })

    }

}
