/*
 * Hosts the jam-track mixer, with one mixer line per instrument: loop name, channel volume slider
 * and pan knob. Per-instrument volume and pan live in mixerMap, which setDefaultValue fills before
 * the lines are built from it. Tapping a loop name opens LoopActivity; its result lands in
 * onActivityResult, which stores that instrument's loop and pattern and rebuilds every line.
 * Saving collects category, style and section, asks NameActivity for a name, then writes all four
 * instruments' loops and patterns as one JSON row into the loop table.
 */
package com.alnetec.loopmaker.activity.jamtrack

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar

import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.loopmaker.activity.Rhino
import com.alnetec.loopmaker.activity.loop.LoopActivity
import com.alnetec.loopmaker.support.util.Knob
import com.alnetec.loopmaker.support.util.NameActivity
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.rhino.Channel
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.infor.JsonKeys
import com.alnetec.sequencer.infor.MixerInfor
import com.alnetec.sequencer.infor.TrackInfor

import kotlinx.android.synthetic.main.activity_jamtrack_mixer.*
import kotlinx.android.synthetic.main.layout_jamtrack_mixer_line.view.*

import org.json.JSONException
import org.json.JSONObject

import kotlin.math.abs

class JamTrackMixer : Rhino() {

    private lateinit var jamMixerControl: JamMixerControl
    private lateinit var jamTrackInfor: JamTrackInfor
    /**
     * Lazy, so the action is read on first access, and after any setIntent call it is the replaced
     * intent that gets read; the action must name an IntentCode constant.
     */
    val intentCode by lazy { IntentCode.valueOf(intent.action ?: "") }

    /**
     * Each mixer line is an eighth of Gateway.WIDTH wide, and the knob is 80% of that, e.g. a
     * width of 1080 gives 135 and 108.
     */
    private val lineWidth = Gateway.WIDTH / 8
    private val knobSize = (lineWidth * 0.8).toInt()

    /**
     * Keyed by instrument name; it keeps volume and pan across rebuilds of the mixer lines.
     */
    val mixerMap = mutableMapOf<String, MixerInfor>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jamtrack_mixer)

        adHelper.initAdSequence(this)
        // Must run before setJamTrackMixer, which reads chanVol and pan from mixerMap.
        setDefaultValue()
        // Before the lines are built, so an edited track's loops show in them.
        jamTrackInfor = JamTrackInfor(this)
        setJamTrackMixer()
        // Created last, so playTable and stopTable can only run after onCreate completes.
        jamMixerControl = JamMixerControl(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Whatever the result, the lines are rebuilt below, so the loop names shown always match
        // the stored loops.
        if (resultCode == Activity.RESULT_OK) {
            data ?: return

            when (requestCode) {
                IntentCode.SAVE_TRACK.ordinal -> saveData(data)
                IntentCode.INST_LOOP_OPEN.ordinal -> instLoopOpen(data)
                IntentCode.OPEN_TRACK.ordinal -> {
                    getJamTrackFromTrackJsonStr(data.getStringExtra("loop") ?: "")
                    jamTrackInfor.setJamTrackInfors()
                }
            }
        }

        setJamTrackMixer()


    }

    private fun setDefaultValue() {

        instList.forEach {
            // Every instrument starts at volume 90 and pan 64, which panText shows as "C".
            mixerMap[it] = MixerInfor(90, 64)
        }
    }


    private fun instLoopOpen(data: Intent) {

        val instrument = data.getStringExtra("instrument")
        val loopStr = data.getStringExtra("loop")

        // Throws if the "loop" extra is missing or is not valid JSON. An instrument outside the
        // four names below changes nothing.
        val json = JSONObject(loopStr!!)
        val loopInforJson = json.getJSONObject("loopInfors")
        val samplePatternJson = json.getJSONObject("pattern")

        when (instrument) {

            "guitar" -> {
                guitarLoopInfor = dataHandler.getLoopInfor(loopInforJson)
                guitarSamplePattern = dataHandler.patternJsonToMap(samplePatternJson)
            }
            "bass" -> {
                bassLoopInfor = dataHandler.getLoopInfor(loopInforJson)
                bassSamplePattern = dataHandler.patternJsonToMap(samplePatternJson)
            }
            "drum" -> {
                drumLoopInfor = dataHandler.getLoopInfor(loopInforJson)
                drumSamplePattern = dataHandler.patternJsonToMap(samplePatternJson)
            }
            "keyboard" -> {
                keyLoopInfor = dataHandler.getLoopInfor(loopInforJson)
                keySamplePattern = dataHandler.patternJsonToMap(samplePatternJson)
            }
        }
    }


    private fun setJamTrackMixer() {
        // Clears the old lines first, so rebuilding after each activity result does not stack
        // duplicate lines.
        jamTrackMixerLayout.removeAllViews()

        instList.forEach { instrument ->
            val mixerLayout = layoutInflater.inflate(
                    R.layout.layout_jamtrack_mixer_line, jamTrackMixerLayout, false) as LinearLayout
            jamTrackMixerLayout.addView(mixerLayout)
            // Width is set after addView, because the layout params come from the parent during
            // inflation.
            mixerLayout.layoutParams.width = lineWidth

            val instNameView = mixerLayout.jamInstName.apply {
                text = instrument
            }

            val loopNameView = mixerLayout.jamLoopName.apply {

                when (instrument) {
                    "guitar" -> text = guitarLoopInfor.loopName
                    "bass" -> text = bassLoopInfor.loopName
                    "drum" -> text = drumLoopInfor.loopName
                    "keyboard" -> text = keyLoopInfor.loopName
                }
            }


            loopNameView.setOnClickListener {

                val code = IntentCode.INST_LOOP_OPEN
                // A new intent, not this activity's own: that one keeps the mixer's instrument,
                // which onResume reads to parse the track list.
                val intent = Intent(this@JamTrackMixer, LoopActivity::class.java)
                intent.putExtra("instrument", instrument)
                intent.action = code.name
                startActivityForResult(intent, code.ordinal)
            }

            val chanVolView = mixerLayout.chanVolView
            val chanVolSeekBar = mixerLayout.chanVolSeekBar.apply {

                max = 127
                // Both the label and the slider start from the stored value; 90 is used if the
                // instrument has no entry.
                chanVolView.text = mixerMap[instrument]?.chanVol.toString()
                progress = mixerMap[instrument]?.chanVol ?: 90

                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        if (fromUser) {
                            // During a drag only the label changes; mixerMap and the synth get the
                            // volume once, when the drag ends.
                            chanVolView.text = progress.toString()
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {}

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        mixerMap[instrument]?.chanVol = seekBar.progress
                        Sequencer.EVENT.volumeChange(Channel.getChannelByInst(instrument), seekBar.progress)
                    }
                })
            }

            val pan = mixerMap[instrument]?.pan ?: 64

            val panView = mixerLayout.jamPanTv.apply {
                text = panText(pan)

                setOnClickListener {
                    // Half of the knob's range corresponds to pan 64, the centre.
                    mixerLayout.jamPanKnob.setState(.5f)
                }
            }

            mixerLayout.jamPanKnob.apply {
                setKnobStyle(Knob.MIXER_SILVER)
                setKnobListener(object : Knob.RotaryKnobListener {
                    override fun onKnobChanged(value: Float) {
                        // Knob values 0..1 are scaled to 0..128. A value of 1.0 gives 128, shown
                        // as "R64" but stored as 127, the top of the range.
                        val panInt = (value * 128).toInt()
                        panView.text = panText(panInt)

                        val clampedPan = if (panInt > 127) 127 else panInt
                        mixerMap[instrument]?.pan = clampedPan
                        // MIDI controller 10 is pan.
                        Sequencer.EVENT.controlChange(Channel.getChannelByInst(instrument), 10, clampedPan)
                    }
                })
                // The knob starts from the stored pan, so it agrees with its label after a rebuild.
                setState(pan / 128f)
            }.also {
                it.layoutParams.height = knobSize
                it.layoutParams.width = knobSize
            }

        }


    }

    /**
     * Pan 64 is centre. Below it shows "L" and the distance, e.g. 30 gives "L34". Above it shows
     * "R" and the distance, e.g. 100 gives "R36". 127 is forced to "R64", so the top of the range
     * reads the same as 128.
     */
    fun panText(pan: Int): String {

        return when {

            pan - 64 < 0 -> "L" + abs(pan - 64)
            pan - 64 == 0 -> "C"

            pan - 64 == 63 -> "R64"
            else -> "R" + (pan - 64)
        }
    }

    override fun playTable() {

        // Swaps the play button for stop before playback begins.
        jamMixerControl.seqPlay?.visibility = View.GONE
        jamMixerControl.seqStop?.visibility = View.VISIBLE

        // Sets running before the loop starts.
        isRunning = true
        processLoop.playLoop()
    }

    override fun stopTable() {
        // The superclass stop runs first; only then are the buttons swapped back.
        super.stopTable()

        jamMixerControl.seqStop?.visibility = View.GONE
        jamMixerControl.seqPlay?.visibility = View.VISIBLE
    }

    override fun startOpen() {
        val code = IntentCode.OPEN_TRACK
        setIntent(Intent(this, LoopActivity::class.java))
        intent.action = code.name
        intent.putExtra("instrument", instrument)
        startActivityForResult(intent, code.ordinal)
    }

    override fun startSave() {

        // Trimmed values are kept on the activity, because saveData reads them again when it
        // builds the TrackInfor.
        this.category = jamCateEt.text.toString().trim()
        this.style = jamStyleEt.text.toString().trim()
        this.section = jamSectionEt.text.toString().trim()

        val code = IntentCode.SAVE_TRACK
        setIntent(Intent(this, NameActivity::class.java))
        intent.action = code.name
        // The name field is passed untrimmed as the suggested name.
        intent.putExtra("name", jamLoopEt.text.toString())
        intent.putExtra("instrument", instrument)
        intent.putExtra("category", category)
        intent.putExtra("style", style)
        intent.putExtra("section", section)
        startActivityForResult(intent, code.ordinal)
    }

    override fun saveData(data: Intent?) {
        data ?: return

        // A null name aborts the save. An empty name is saved as "new loop".
        val saveName = data.getStringExtra("name") ?: return
        val name = if (saveName.isEmpty()) "new loop" else saveName
        val type = data.getStringExtra("type")


        // Uses the category, style and section that startSave captured.
        trackInfor = TrackInfor(JsonKeys.CUR_PROTOCOL, "track", category, style, section, name, sampleChord,
                repeatBar, beatNum, beatVal, bpm, subdivision, swing, human)


        // The stored row holds the shared track info plus one loopInfors/pattern object per
        // instrument.
        val jsonMain = JSONObject()
        jsonMain.put("trackInfors", dataHandler.putTrackinforToJson(trackInfor))
        jsonMain.put("bassTrack", getInstrumentJsonObj("bass"))
        jsonMain.put("keyTrack", getInstrumentJsonObj("keyboard"))
        jsonMain.put("guitarTrack", getInstrumentJsonObj("guitar"))
        jsonMain.put("drumTrack", getInstrumentJsonObj("drum"))

        val dataJson = jsonMain.toString()

        // "over" overwrites the row whose _id came back from NameActivity. Any other type inserts
        // a new row. Both statements bind the JSON as a parameter rather than splicing it into the
        // SQL.
        if (type == "over") {
            val rowId = data.getStringExtra("_id")

            loopDb.execSQL("UPDATE `${loopTable}` " +
                    "SET `loop`=?  WHERE `_id`=?;", arrayOf<Any?>(dataJson, rowId))

            val msg = "$name is Updated."
            RhinoToast.rhinoToast(this, RToast.NORMAL, msg)


        } else {

            loopDb.execSQL("INSERT INTO `${loopTable}` " +
                    "(`loop`) VALUES (?);", arrayOf<Any?>(dataJson))

            val msg = "$name is Saved."
            RhinoToast.rhinoToast(this, RToast.NORMAL, msg)
        }

        // The interstitial ad is shown only if it has already loaded, and only after a save.
        if (adHelper.adSeqInter.isLoaded) {
            adHelper.adSeqInter.show()
        }

    }

    /**
     * Get instrument JsonObject - LoopInfor and SamplePattern
     */
    private fun getInstrumentJsonObj(instrument: String): JSONObject {

        // Callers pass one of the four instrument names, so both locals are assigned before they
        // are read.
        val instJsonObj = JSONObject()
        lateinit var loopInforJson: JSONObject
        lateinit var samplePatternJson: JSONObject

        when (instrument) {

            "guitar" -> {
                loopInforJson = dataHandler.putLoopinforToJson(guitarLoopInfor)
                samplePatternJson = dataHandler.patternMapToJson(guitarSamplePattern)
            }
            "bass" -> {
                loopInforJson = dataHandler.putLoopinforToJson(bassLoopInfor)
                samplePatternJson = dataHandler.patternMapToJson(bassSamplePattern)
            }
            "drum" -> {
                loopInforJson = dataHandler.putLoopinforToJson(drumLoopInfor)
                samplePatternJson = dataHandler.patternMapToJson(drumSamplePattern)
            }
            "keyboard" -> {
                loopInforJson = dataHandler.putLoopinforToJson(keyLoopInfor)
                samplePatternJson = dataHandler.patternMapToJson(keySamplePattern)
            }
        }

        try {
            instJsonObj.put("loopInfors", loopInforJson)
            instJsonObj.put("pattern", samplePatternJson)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return instJsonObj
    }


}
