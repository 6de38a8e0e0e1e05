/*
 * Writes a fixed set of default values into four named SharedPreferences files the first time any
 * instance is created after install, and exposes files and editors for the rest of the app to read
 * and write. Construction opens each file and takes one editor from it. The init block then asks
 * checkAppFirstExecute whether a marker flag is set, and only when it isn't does setDefaultPrefs
 * choose which groups to fill from Config.APP_NAME, always ending with the option group. Each init
 * method batches its puts on a kept editor and finishes with a single apply call.
 */
package com.alnetec.loopmaker.support.setting

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.activity.loop.LoopSet
import com.alnetec.loopmaker.activity.song.player.InputSound
import com.alnetec.sequencer.midi.FluidSynth
import com.alnetec.sequencer.midi.InitialVol
import com.alnetec.sequencer.note.Note
import com.alnetec.sequencer.rhythm.Subdivision

/**
 * Lint warns when edit() is called without commit or apply nearby; here each editor is kept as a
 * field and applied later by the init methods, so the warning is turned off for the whole class.
 */
@SuppressLint("CommitPrefEdits")
class PrefsHandler(private val context: Context) {
    /**
     * The four files are opened and their editors taken during construction, before the init block
     * below runs. Kotlin runs property initializers and init blocks in source order, so moving the
     * init block above these fields would have it reach editors that are still unset.
     */
    val optionSetting: SharedPreferences = context.getSharedPreferences("optionSetting", Context.MODE_PRIVATE)
    /**
     * One editor per file is kept for the life of the object, so puts from any caller collect on
     * the same instance and are written by whichever apply or commit comes next, including puts
     * another caller left pending.
     */
    val optionEditor: SharedPreferences.Editor = optionSetting.edit()
    val drumSetting: SharedPreferences = context.getSharedPreferences("drumSetting", Context.MODE_PRIVATE)
    val drumEditor: SharedPreferences.Editor = drumSetting.edit()
    /**
     * The degree and chord files are private, yet degreeEditor is public, so outside code can
     * write degree values through this class but has to open the file by name to read them back.
     */
    private val degreeSetting: SharedPreferences= context.getSharedPreferences("degreeSetting", Context.MODE_PRIVATE)
    val degreeEditor: SharedPreferences.Editor = degreeSetting.edit()
    private val chordSetting: SharedPreferences= context.getSharedPreferences("chordSetting", Context.MODE_PRIVATE)
    private val chordEditor: SharedPreferences.Editor = chordSetting.edit()

    /**
     * Defaults are written only on a first run, so a key added to an init method later never
     * reaches an existing install; code reading these keys must pass its own fallback value.
     */
    init {
        if (checkAppFirstExecute()) {
            setDefaultPrefs()
        }
    }

    /**
     * Returns true only when the marker is missing or false, and sets it at once, so every later
     * call, here or from another instance, returns false. Example: on a fresh install it reads
     * false, stores true and returns true; the next construction reads true and returns false. The
     * marker lives in a file named after the package, apart from the four settings files.
     */
    private fun checkAppFirstExecute(): Boolean {
        val mPrefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val isFirst = mPrefs.getBoolean("isFirst", false)

        if (!isFirst) {
            val editor = mPrefs.edit()
            // Stored true means the app has already run, despite the key name; apply updates the
            // in-memory copy right away, so a second check in the same process already sees it.
            editor.putBoolean("isFirst",true)
            editor.apply()
        }
        return !isFirst
    }

    /**
     * Each branch picks the groups a given app build reads; an APP_NAME matching no branch gets
     * only the option group. The groups write to separate files, so their order inside a branch
     * does not change the result.
     */
    private fun setDefaultPrefs() {
        //앱에 따른 차이!!
        when(Config.APP_NAME) {
            "drumloopmaker" -> {
                initDrum() }
            "chord" -> {
                initChord()
            }
            "bassloopmaker" -> {
                initDegree()
                initChord()
            }
            "guitarloopmaker" -> {
                initDegree()
                initChord() }
            "keyboardloopmaker" -> {
                initDegree()
                initChord() }
            "chordplayer" -> {
                initChord()
                initDegree()
                initDrum() }
        }
        // Runs for every app name, so the option keys exist whatever build this is.
        initOption()
    }


    private fun initOption() {
        optionEditor.putBoolean("useDeviceBuffer", true)
        optionEditor.putInt("customBufferSize", 192)
        // Stored as the raw int that FluidSynth.apiAAudio holds, so readers must interpret it
        // against FluidSynth's own constants.
        optionEditor.putInt("customAudioApi", FluidSynth.apiAAudio)
        optionEditor.putInt("sampleBar", 1)
        optionEditor.putInt("beatNum", 4)
        optionEditor.putInt("beatVal", 4)
        optionEditor.putInt("subdivision", Subdivision.sixteen)
        optionEditor.putBoolean("convert", false)
        optionEditor.putInt("bpm", 100)
        optionEditor.putInt("basicVelo", 90)
        optionEditor.putInt("basicDura", 120)
        optionEditor.putString("sampleChord", "C:ma:C")
        optionEditor.putInt("viewLatency", 0)
        // Copied from Config at first run only; a later change to Config.soundFont does not
        // replace the value already stored.
        optionEditor.putString("soundFont", Config.soundFont)
        optionEditor.putBoolean("indicator", true)
        optionEditor.putString("note_flag", "flat")
        optionEditor.putInt("startBar", 1)
        optionEditor.putInt("tableBar", 32)
        optionEditor.putInt("preCount", 2)
        optionEditor.putInt("masterVolInt", InitialVol.MasterVol)
        optionEditor.putInt("drumVol", InitialVol.DrumVol)
        optionEditor.putInt("bassVol", InitialVol.BassVol)
        optionEditor.putInt("keyVol", InitialVol.KeyVol)
        optionEditor.putInt("guitarVol", InitialVol.GuitarVol)
        optionEditor.putInt("bassBankNum", 33)
        optionEditor.putInt("keyBankNum", 4)
        optionEditor.putString("masterView","v_1")
        // Stored as the enum's ordinal, so reordering or inserting InputSound constants changes
        // which sound an existing stored number maps to.
        optionEditor.putInt("inputSound",InputSound.Simu.ordinal)
        optionEditor.putBoolean("fromTop",false)
        optionEditor.putBoolean("standbyPlay",false)
        optionEditor.putBoolean("repeatAtEnd",true)
        optionEditor.putInt("voicing",0)
        optionEditor.putInt("topNote",Note.G_4)
        optionEditor.putString("groupName","Default")
        // Stored as the constant's name, unlike inputSound above, so renaming LoopSet.Preset
        // leaves old stored strings that no longer match any constant.
        optionEditor.putString("loopSet",LoopSet.Preset.name)
        optionEditor.putString("category","")
        optionEditor.putString("style","")
        optionEditor.putString("section","")
        optionEditor.putString("loopName", "")
        // All option puts are written in one batch; until this apply runs none of them is visible
        // to readers of optionSetting.
        optionEditor.apply()
    }

    /**
     * Writes one boolean per chord key into chordSetting. Keys are fixed strings, so readers must
     * use exactly the same spelling or they get their own fallback instead of these values.
     */
    private fun initChord() {
        chordEditor.putBoolean("nochord",false)
        chordEditor.putBoolean("bass",false)
        chordEditor.putBoolean("accent",true)
        chordEditor.putBoolean("synco",true)
        chordEditor.putBoolean("delay",true)
        chordEditor.putBoolean("slash",true)
        chordEditor.putBoolean("rest",true)
        chordEditor.putBoolean("ma",true)
        chordEditor.putBoolean("ma_a9",true)
        chordEditor.putBoolean("aug",true)
        chordEditor.putBoolean("aug_a9",false)
        chordEditor.putBoolean("ma_6",true)
        chordEditor.putBoolean("ma_69",false)
        chordEditor.putBoolean("ma_7",true)
        chordEditor.putBoolean("ma_7_b5",false)
        chordEditor.putBoolean("ma_7_s5",false)
        chordEditor.putBoolean("ma_9",true)
        chordEditor.putBoolean("ma_7_s11",false)
        chordEditor.putBoolean("ma_9_s11",false)
        chordEditor.putBoolean("ma_13",false)
        chordEditor.putBoolean("ma_7_a13",false)
        chordEditor.putBoolean("ma_13_s11",false)
        chordEditor.putBoolean("mi",true)
        chordEditor.putBoolean("mi_a9",false)
        chordEditor.putBoolean("mi_s5",false)
        chordEditor.putBoolean("mi_6",true)
        chordEditor.putBoolean("mi_69",false)
        chordEditor.putBoolean("mi_7",true)
        chordEditor.putBoolean("mi_7_s5",false)
        chordEditor.putBoolean("mi_9",true)
        chordEditor.putBoolean("mi_ma7",true)
        chordEditor.putBoolean("mi_ma9",false)
        chordEditor.putBoolean("mi_7_a11",false)
        chordEditor.putBoolean("mi_11",true)
        chordEditor.putBoolean("mi_7_a13",false)
        chordEditor.putBoolean("mi_13",false)
        chordEditor.putBoolean("dim",true)
        chordEditor.putBoolean("dim_7",true)
        chordEditor.putBoolean("mi_7_b5",true)
        chordEditor.putBoolean("mi_9_b5",false)
        chordEditor.putBoolean("mi_7_b5_a11",false)
        chordEditor.putBoolean("mi_11_b5",false)
        chordEditor.putBoolean("mi_7_b5b13",false)
        chordEditor.putBoolean("dom_7",true)
        chordEditor.putBoolean("dom_9",true)
        chordEditor.putBoolean("dom_7_s11",false)
        chordEditor.putBoolean("dom_9_s11",true)
        chordEditor.putBoolean("dom_13",true)
        chordEditor.putBoolean("dom_13_s11",false)
        chordEditor.putBoolean("dom_7_b5",true)
        chordEditor.putBoolean("dom_7_s5",true)
        chordEditor.putBoolean("aug_7",false)
        chordEditor.putBoolean("dom_9_b5",false)
        chordEditor.putBoolean("dom_9_s5",false)
        chordEditor.putBoolean("dom_9_b13",false)
        chordEditor.putBoolean("dom_7_b9b5",false)
        chordEditor.putBoolean("dom_7_b9s5",false)
        chordEditor.putBoolean("dom_7_s9b5",false)
        chordEditor.putBoolean("dom_7_s9s5",false)
        chordEditor.putBoolean("dom_7_b9",true)
        chordEditor.putBoolean("dom_7_s9",true)
        chordEditor.putBoolean("dom_13_b9",true)
        chordEditor.putBoolean("dom_13_s9",false)
        chordEditor.putBoolean("dom_7_b9s11",false)
        chordEditor.putBoolean("dom_7_s9s11",false)
        chordEditor.putBoolean("dom_7_b9b13",false)
        chordEditor.putBoolean("dom_7_s9b13",false)
        chordEditor.putBoolean("altered",true)
        chordEditor.putBoolean("po",true)
        chordEditor.putBoolean("po_a9",false)
        chordEditor.putBoolean("sus2",false)
        chordEditor.putBoolean("sus4",true)
        chordEditor.putBoolean("ma_7_s4",false)
        chordEditor.putBoolean("dom_7_s4",true)
        chordEditor.putBoolean("dom_9_s4",true)
        chordEditor.putBoolean("dom_13_s4",false)
        chordEditor.putBoolean("dom_9_s4_b13",false)
        chordEditor.putBoolean("dom_7_s4_b9",true)
        chordEditor.putBoolean("dom_13_s4_b9",false)
        chordEditor.putBoolean("dom_7_s4_b9b13",false)
        chordEditor.apply()
    }

    /**
     * Fills degreeSetting with boolean flags whose keys join a prefix to a suffix such as root,
     * 2nd or 7th. Each prefix group lists its own subset of suffixes, so a combination not written
     * here is absent from the file rather than false, and readers get their fallback for it.
     */
    private fun initDegree() {
        degreeEditor.putBoolean("b2_4th",false)
        degreeEditor.putBoolean("b2_3rd",false)
        degreeEditor.putBoolean("b2_2nd",false)
        degreeEditor.putBoolean("b2_root",true)
        degreeEditor.putBoolean("b1_7th",true)
        degreeEditor.putBoolean("b1_6th",false)
        degreeEditor.putBoolean("b1_5th",true)
        degreeEditor.putBoolean("b1_4th",false)
        degreeEditor.putBoolean("b1_3rd",true)
        degreeEditor.putBoolean("b1_2nd",false)
        degreeEditor.putBoolean("b1_root",true)
        degreeEditor.putBoolean("b0_7th",true)
        degreeEditor.putBoolean("b0_6th",false)
        degreeEditor.putBoolean("b0_5th",true)
        degreeEditor.putBoolean("b0_4th",false)
        degreeEditor.putBoolean("kc_voice_1",true)
        degreeEditor.putBoolean("kc_voice_2",true)
        degreeEditor.putBoolean("kc_voice_3",true)
        degreeEditor.putBoolean("kc_voice_4",true)
        degreeEditor.putBoolean("kc_voice_5",true)
        degreeEditor.putBoolean("kc_chord",true)
        degreeEditor.putBoolean("k5_4th",false)
        degreeEditor.putBoolean("k5_3rd",false)
        degreeEditor.putBoolean("k5_2nd",false)
        degreeEditor.putBoolean("k5_root",false)
        degreeEditor.putBoolean("k4_7th",false)
        degreeEditor.putBoolean("k4_6th",false)
        degreeEditor.putBoolean("k4_5th",false)
        degreeEditor.putBoolean("k4_4th",false)
        degreeEditor.putBoolean("k4_3rd",false)
        degreeEditor.putBoolean("k4_2nd",false)
        degreeEditor.putBoolean("k4_root",false)
        degreeEditor.putBoolean("k3_7th",false)
        degreeEditor.putBoolean("k3_6th",false)
        degreeEditor.putBoolean("k3_5th",false)
        degreeEditor.putBoolean("k3_4th",false)
        degreeEditor.putBoolean("k3_3rd",false)
        degreeEditor.putBoolean("k3_2nd",false)
        degreeEditor.putBoolean("k3_root",false)
        degreeEditor.putBoolean("k2_7th",false)
        degreeEditor.putBoolean("k2_6th",false)
        degreeEditor.putBoolean("k2_5th",false)
        degreeEditor.putBoolean("k2_4th",false)
        degreeEditor.putBoolean("k2_3rd",false)
        degreeEditor.putBoolean("k2_2nd",false)
        degreeEditor.putBoolean("k2_root",false)
        degreeEditor.putBoolean("k1_7th",false)
        degreeEditor.putBoolean("k1_6th",false)
        degreeEditor.putBoolean("k1_5th",false)
        degreeEditor.putBoolean("kf_pedal",false)
        degreeEditor.putBoolean("gc_stroke_high",true)
        degreeEditor.putBoolean("gc_stroke",true)
        degreeEditor.putBoolean("gc_stroke_low",true)
        degreeEditor.putBoolean("gc_pluck_a",true)
        degreeEditor.putBoolean("gc_pluck_m",true)
        degreeEditor.putBoolean("gc_pluck_i",true)
        degreeEditor.putBoolean("gc_pluck_p",true)
        degreeEditor.putBoolean("gc_pluck_5",true)
        degreeEditor.putBoolean("g5_4th",false)
        degreeEditor.putBoolean("g5_3rd",false)
        degreeEditor.putBoolean("g5_2nd",false)
        degreeEditor.putBoolean("g5_root",false)
        degreeEditor.putBoolean("g4_7th",false)
        degreeEditor.putBoolean("g4_6th",false)
        degreeEditor.putBoolean("g4_5th",false)
        degreeEditor.putBoolean("g4_4th",false)
        degreeEditor.putBoolean("g4_3rd",false)
        degreeEditor.putBoolean("g4_2nd",false)
        degreeEditor.putBoolean("g4_root",false)
        degreeEditor.putBoolean("g3_7th",false)
        degreeEditor.putBoolean("g3_6th",false)
        degreeEditor.putBoolean("g3_5th",false)
        degreeEditor.putBoolean("g3_4th",false)
        degreeEditor.putBoolean("g3_3rd",false)
        degreeEditor.putBoolean("g3_2nd",false)
        degreeEditor.putBoolean("g3_root",false)
        degreeEditor.putBoolean("g2_7th",false)
        degreeEditor.putBoolean("g2_6th",false)
        degreeEditor.putBoolean("g2_5th",false)
        degreeEditor.putBoolean("g2_4th",false)
        degreeEditor.putBoolean("g2_3rd",false)
        degreeEditor.putBoolean("g2_2nd",false)
        degreeEditor.putBoolean("g2_root",false)
        degreeEditor.putBoolean("g1_7th",false)
        degreeEditor.putBoolean("g1_6th",false)
        degreeEditor.putBoolean("g1_5th",false)
        degreeEditor.apply()
    }

    /**
     * Fills drumSetting with one flag per drum piece name, written together by the single apply at
     * the end like the other groups.
     */
    private fun initDrum() {
        drumEditor.putBoolean("Kick1",true)
        drumEditor.putBoolean("Kick2",false)
        drumEditor.putBoolean("Snare1",true)
        drumEditor.putBoolean("Snare2",false)
        drumEditor.putBoolean("RimShot",false)
        drumEditor.putBoolean("Snare3",false)
        drumEditor.putBoolean("CloseH",true)
        drumEditor.putBoolean("PedalH",false)
        drumEditor.putBoolean("OpenH",true)
        drumEditor.putBoolean("LowT2",false)
        drumEditor.putBoolean("LowT1",false)
        drumEditor.putBoolean("MidT2",false)
        drumEditor.putBoolean("MidT1",false)
        drumEditor.putBoolean("HighT2",false)
        drumEditor.putBoolean("HighT1",false)
        drumEditor.putBoolean("Crash1",true)
        drumEditor.putBoolean("Crash2",false)
        drumEditor.putBoolean("Ride1",true)
        drumEditor.putBoolean("Ride2",false)
        drumEditor.putBoolean("RideBell",false)
        drumEditor.putBoolean("Splash",false)
        drumEditor.putBoolean("Tambour",false)
        drumEditor.putBoolean("Cowbell",false)
        drumEditor.apply()
    }
}
