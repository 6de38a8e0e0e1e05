/*
 * Runs the sequencer loop screen. A loop can come from JSON passed with a MODI_LOOP intent, from a
 * MIDI file picked through a content chooser, or from a bar range cut out of the current pattern.
 * Each of loadData, importFromMidi and doExtract first replaces the loopInfor and samplePattern
 * state and only then calls setupActivity, so the screen is rebuilt from the new data. Saving
 * turns both into one JSON string with loopMapToJson and inserts or updates a row in loopTable.
 * The back button closes open panels one step at a time before it leaves the screen.
 */
package com.alnetec.loopmaker.activity.sequence

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.loopmaker.activity.Rhino
import com.alnetec.loopmaker.activity.loop.CategoryHandler
import com.alnetec.loopmaker.activity.loop.LoopActivity
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoDialog
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.midi.MidiParser
import java.io.File
import java.util.TreeMap
import org.json.JSONException
import org.json.JSONObject

open class SeqActivity : Rhino() {

    lateinit var seqControl: SeqControl
    var modiMode = false

    /**
     * A placeholder with three slots (a bar position, an int and play info), all zeros, so that
     * seleNote has a value before any note is picked.
     */
    val dummyNote = arrayOf<Any>(BarChaser(0, 0 , 0), 0, PlayInfor(0, 0, 0, 0, 0, 0))

    var seleNote: Array<Any> = dummyNote

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        adHelper.initAdSequence(this)
        val action = intent.action
        // A plain launch has no action, so the screen is built from the current state.
        if(action.isNullOrEmpty()) {
            setupActivity()
        } else {
            // The action is read as an IntentCode name. Only MODI_LOOP loads the passed JSON and
            // sets modiMode, which changes what the back button does.
            val code = IntentCode.valueOf(intent.action?:"")
            if (code == IntentCode.MODI_LOOP) {
                modiMode = true
                loadData(getIntent().getStringExtra("loop"))
            } else {
                setupActivity()
            }

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK with a non-null Intent is handled. The request code is compared with the
        // enum ordinal that startImport passed.
        when (resultCode) {
            Activity.RESULT_OK -> {
                if (data == null) {
                    return
                } else when (requestCode) {
                    IntentCode.IMPORT_MIDI.ordinal -> importFromMidi(data)
                }
            }
        }
    }
    /**
     * Both JSON keys are optional: if one is missing, that part of the current state is kept.
     * Malformed JSON returns false before setupActivity, so the screen is not rebuilt.
     */
    override fun loadData(data: String): Boolean {
        try {
            val loopJSON = JSONObject(data)
            val loopInforJson = loopJSON.optJSONObject("loopInfors")
            if(loopInforJson != null) {
                loopInfor = dataHandler.getLoopInfor(loopInforJson)
                getLoopInformation(loopInfor)
            }

            val patternJson = loopJSON.optJSONObject("pattern")
            if(patternJson != null) {
                samplePattern = dataHandler.patternJsonToMap(patternJson)
            }

        } catch (e: JSONException) {
            e.printStackTrace()
            return false
        }

        setupActivity()
        return true
    }

    override fun startOpen(){
        val code = IntentCode.OPEN_LOOP
        // the activity's own intent is replaced by the one sent to LoopActivity
        intent = Intent(this, LoopActivity::class.java)

        intent.action = code.name
        intent.putExtra("instrument", instrument)
        this.startActivityForResult(intent, code.ordinal)
    }

    /**
     * Works as a toggle. A hidden category panel is opened through CategoryHandler in SAVE_LOOP
     * mode, and a visible one is hidden.
     */
    override fun startSave() {
        val popCategory = findViewById<LinearLayout>(R.id.loopCateView)
        if( popCategory.visibility == View.GONE) {
            CategoryHandler(this, IntentCode.SAVE_LOOP)
        } else {
            val layout = findViewById<LinearLayout>(R.id.loopCateView)
            layout.visibility = View.GONE
        }
    }

    /**
     * A null Intent means a direct save that uses overWriteData and overWriteId. Otherwise the
     * name and the save type come from the extras of the save dialog's result.
     */
    override fun saveData(data: Intent?) {
        if(data == null) {
            val loopMapJson = loopMapToJson()

            try {
                if(overWriteData){
                    loopDb.execSQL(
                            "UPDATE `" + loopTable + "` SET `loop`=? WHERE `_id` = ? ;",
                            arrayOf<Any?>(loopMapJson, overWriteId))
                } else{
                    loopDb.execSQL(
                            "INSERT INTO `" + loopTable + "` (`loop`) VALUES (?);",
                            arrayOf<Any?>(loopMapJson))
                }
            } catch (e: Exception) {
                // After any failure the database and table are fetched again and the loop is
                // inserted as a new row, even if the first attempt was an update.
                e.printStackTrace()
                getLoopDbAndTable()
                try {
                    loopDb.execSQL(
                            "INSERT INTO `" + loopTable + "` (`loop`) VALUES (?);",
                            arrayOf<Any?>(loopMapJson))
                } catch (e1: Exception) {
                    e1.printStackTrace()
                    RhinoToast.rhinoToast(this, RToast.ERROR, "$loopName is not saved.")
                    return
                }
            }
        } else {
            val loopName = data.getStringExtra("name")
            this.loopName = loopName!!
            val type = data.getStringExtra("type")
            loopInfor.loopName = loopName

            seqControl.titleTv?.text = loopName

            val loopMapJson = loopMapToJson()
            // Type "over" overwrites the row with the given _id. Any other type adds a new row.
            if (type == "over") {
                loopDb.execSQL(
                        "UPDATE `" + loopTable + "` SET `loop`=? WHERE `_id` = ? ;",
                        arrayOf<Any?>(loopMapJson, data.getStringExtra("_id")))
            } else {
                loopDb.execSQL("INSERT INTO `" + loopTable + "` (`loop`) VALUES " +
                        "(?);", arrayOf<Any?>(loopMapJson))
            }
        }


        // The full loop list is reloaded after the write so that it includes the saved loop. An
        // interstitial is shown only if one has already loaded.
        fullDbLoopList = getFullLoopList()
        RhinoToast.rhinoToast(this, RToast.NORMAL, "$loopName is Saved.")

        if(adHelper.adSeqInter.isLoaded) {
            adHelper.adSeqInter.show()
        }
    }

    /**
     * Any MIME type is offered. The .mid check happens in importFromMidi once a file comes back.
     */
    internal fun startImport() {
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "*/*"
        try {
            startActivityForResult(Intent.createChooser(intent,
                    "Select a File"), IntentCode.IMPORT_MIDI.ordinal)
        } catch (e: ActivityNotFoundException) {
            // Thrown when no app can handle the chooser, so the user gets a message instead.
            RhinoToast.rhinoToast(this, RToast.ERROR, "Please install file chooser.")
        }

    }

    /**
     * Returns early with no message if the Intent has no URI or the stream can't be opened.
     */
    private fun importFromMidi(data: Intent) {
        val uri: Uri = data.data ?: return
        var loopName = fileName(uri)
        // This is a substring test on the file's name, so "song.midi" also passes.
        if (loopName.contains(".mid")) {
            val inputStream = contentResolver.openInputStream(uri)?: return
            // The parser gets the instrument channel and the current loopInfor, and returns the
            // new info with its pattern as a pair.
            val loopPair = MidiParser().midToLoop(instChannel, loopInfor, inputStream)
            loopInfor = loopPair.first

            getLoopInformation(loopInfor)
            samplePattern = loopPair.second

            setupActivity()

            loopName += " is opened."
            RhinoToast.rhinoToast(this, RToast.NORMAL, loopName)
        } else {
            RhinoToast.rhinoToast(this, RToast.ERROR, "!Not a correct file type. \nPlease choose '.mid' file.")
        }
    }

    /**
     * Empty fields default to bar 1 and to the start bar, which gives a one-bar extract. Example:
     * start 3 and end 5 give totalBar 3. A note at bar 4, beat 2 moves to bar 2, beat 2, and notes
     * in bars 1, 2 and 6 are dropped.
     */
    fun doExtract() {

        val extractStartEt = findViewById<EditText>(R.id.extractStartBarEt)
        val startBar = if(extractStartEt.text.isEmpty()) {
            1
        } else {
            Integer.parseInt(
                    findViewById<EditText>(R.id.extractStartBarEt).text.toString())
        }


        val extractEndEt = findViewById<EditText>(R.id.extractEndBarEt)
        val endBar = if(extractEndEt.text.isEmpty()) {
            startBar
        } else {
            Integer.parseInt(findViewById<EditText>(R.id.extractEndBarEt).text.toString())
        }

        val totalBar = endBar - startBar + 1

        // Built with the same bar comparator so that the new map keeps the same ordering as the
        // source.
        val newSamplePattern = TreeMap<BarChaser, SparseArray<PlayInfor>>(barComparator)
        for ((key, chord) in samplePattern) {
            val bar = key.bar

            if (startBar > bar || endBar < bar) {
                continue
            }

            val newBar = key.bar - startBar + 1
            val newBarChaser = BarChaser(newBar, key.beat, key.tick)

            // The chord SparseArray is the same object as in the old pattern, not a copy.
            newSamplePattern[newBarChaser] = chord
        }
        loopInfor.sampleBar = totalBar
        getLoopInformation(loopInfor)
        samplePattern = newSamplePattern
        setupActivity()

        val popExtract = findViewById<LinearLayout>(R.id.extractPop)
        popExtract.visibility = View.GONE

        RhinoToast.rhinoToast(this, RToast.NORMAL, "Sample is extracted.")
    }

    /**
     * Swaps the play and stop buttons and marks the loop as running before playback starts.
     */
    override fun playTable(){
        seqControl.seqPlay?.visibility =View.GONE
        seqControl.seqStop?.visibility =View.VISIBLE
        isRunning = true
        processLoop.playLoop()
    }

    override fun stopTable(){
        // The base stop runs first, and then the buttons are swapped back.
        super.stopTable()

        seqControl.seqStop?.visibility =View.GONE
        seqControl.seqPlay?.visibility =View.VISIBLE
    }

    /**
     * Takes the absolute value and strips a hundreds prefix from 100 to 399. It then moves 1, 3,
     * 6, 8 and 10 up by one, and turns 12 into 0 in the next octave. Example: (-203, 4) becomes
     * 203, then 3, then 4, returning [4, 4]. (112, 4) becomes 12, returning [0, 5]. Values of 400
     * or more keep their hundreds, and values not listed pass through unchanged.
     */
    fun generalizeDegreeOctave(degree: Int, octave: Int): IntArray {
        var degree = degree
        var octave = octave
        degree = Math.abs(degree)

        when {
            300 <= degree && 399 >= degree -> degree -= 300
            200 <= degree && 299 >= degree -> degree -= 200
            100 <= degree && 199 >= degree -> degree -= 100
        }

        when (degree) {
            1 -> degree = 2
            3 -> degree = 4
            6 -> degree = 7
            8 -> degree = 9
            10 -> degree = 11
            12 -> {
                octave++
                degree = 0
            }
        }

        val returnArr = IntArray(2)
        returnArr[0] = degree
        returnArr[1] = octave

        return returnArr
    }

    /**
     * The keys "loopInfors" and "pattern" match what loadData reads, so the output can be loaded
     * back. If a put fails, the object is returned with whatever was added before the failure.
     */
    fun loopMapToJson(): String {
        // loopInfor
        val loopInforJson = dataHandler.putLoopinforToJson(loopInfor)

        val patternJson = dataHandler.patternMapToJson(samplePattern)

        val loopJson = JSONObject()
        try {
            loopJson.put("loopInfors", loopInforJson)
            loopJson.put("pattern", patternJson)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return loopJson.toString()
    }

    /**
     * Clears modiMode so that no further prompt about leaving without saving appears, then closes
     * the screen.
     */
    override fun backToSongWithout() {
        modiMode = false
        finish()
    }


    /**
     * Closes one layer per press. First every visible child of popupMain is hidden (each child
     * must be a LinearLayout). If none were visible, the editor is closed through its close
     * button. Failing that, moreCtr is hidden.
     */
    override fun onBackPressed() {
        val layout = findViewById<LinearLayout>(R.id.popupMain)
        val popCount = layout.childCount

        //close popupMain
        var needClose = false
        for (i in 0 until popCount) {
            val pop = layout.getChildAt(i) as LinearLayout

            if (pop.visibility == View.VISIBLE) {
                pop.visibility = View.GONE
                needClose = true
            }
        }
        if (!needClose) {
            val editorLayout = findViewById<LinearLayout>(R.id.editorLayout)

            if(editorLayout.visibility == View.VISIBLE) {
                findViewById<Button>(R.id.editorClose).performClick()
                needClose = true
            }
        }

        //close more button
        if (!needClose) {
            if (findViewById<View>(R.id.moreCtr).visibility == View.VISIBLE) {
                findViewById<View>(R.id.moreCtr).visibility = View.GONE
                needClose = true
            }
        }

        // nothing left to close: ask before leaving a modified loop, otherwise go back
        if (!needClose) {
            if (modiMode) {
                RhinoDialog().popDialog(this, "Back to song without saving?", "Back")
            } else {
                // Config.APP_NAME decides whether the custom back-press handler or the default
                // back behaviour is used.
                if(Config.APP_NAME != "chordplayer") {
                    backPressHandler.onBackPressed()
                } else {
                    super.onBackPressed()
                }
            }
        }
    }



}
