/*
 * Plays a song's chord table and lets the user enter and edit the chords in it. onCreate builds
 * the bass and quality helpers, then either sets up the table and controls directly or first loads
 * a song from an exercise intent. Chords live in chordList, a sorted map keyed by BarChaser.
 * inputChord and updateChord rewrite the entry at the focused chaser, then rebuild the playing
 * list and reattach the chords to the table. During playback, delayed runnables keep the chord
 * view, the next-chord preview and the selected progression button in step. The note and quality
 * fields hold the chord being built, which chord entry and updates share.
 */
package com.alnetec.loopmaker.activity.song.player

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.loopmaker.activity.song.SongActivity
import com.alnetec.loopmaker.process.GuidePlay
import com.alnetec.loopmaker.process.SubPlay
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.JsonKeys
import com.alnetec.sequencer.infor.SongInfor
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.midi.Timing
import org.json.JSONException
import org.json.JSONObject
import java.util.StringTokenizer

class PlayerSong : SongActivity() {
    // --------------------------------------------- //
    private lateinit var playerBass: PlayerBass
    private lateinit var playerQuality: PlayerQuality

    // --------------------------------------------- //
    var guidePlay = GuidePlay(this)
    var subPlay = SubPlay(this)

    /**
     * Toggled by the S key in onKeyDown; the slash button's text colour (red on, black off)
     * mirrors it.
     */
    var slashChord = false
    var bassNote = "E";
    var oldBassNote = "E";
    /**
     * Each note name is paired with a number; updateChord changes a note and its number together,
     * passing oldBassNum to noteHandler.bassToNum.
     */
    var bassNum = 28;
    var oldBassNum = 28;
    var rootNote = "E";
    var oldRootNote = "E";
    var rootNum = 28;
    var quality = "ma";
    var oldQuality = "ma";
    var oldChordSet = intArrayOf(0, 0, 0, 0, 0)
    var bassChordInput = InputSound.Simu

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_song_player)

        playerBass = PlayerBass(this)
        playerQuality = PlayerQuality(this)

        // without an action the activity is set up as it is
        val action = intent.action
        // With no action, or an action other than EXCIERSE, the table and controls are built with
        // no song loaded.
        if (action.isNullOrEmpty()) {
            setupActivity()
        } else {
            // IntentCode.valueOf throws IllegalArgumentException if the action is not an
            // IntentCode name.
            when (IntentCode.valueOf(action!!)) {
                IntentCode.EXCIERSE -> {
                    // Both extras must be present or the non-null assertions throw; loadData
                    // builds the activity itself unless fromProgression is set.
                    loadData(intent.getStringExtra("exercise")!!)
                    title = intent.getStringExtra("title")!!
                    songControl.titleTv?.setText(title)
                    songInfor.title = title
                }
                else -> setupActivity()
            }
        }
    }

    /** setup the songTable and songControl of the Activity **/
    override fun setupActivity() {
        // Each call replaces songTable and songControl with new instances, which is how both
        // loaders refresh the screen after filling the maps.
        songTable = PlayerTable(this)
        songControl = PlayerControl(this)

        // focus the firstChaser when starting the Activity
        focusRecovery.run()
    }

    /** the flag coming from the progression **/
    fun setFromProg(fromProg: Boolean) {
        // When true, loadData skips setupActivity, and play and stop leave the buttons and chord
        // views untouched.
        fromProgression = fromProg
    }

    override fun changePalette() {
        playerQuality.chordDisplay()
    }

    /** Legacy Loading **/
    override fun legacyLoadData(songMapStr: String) {
        // clear the maps
        chordList.clear()
        loopList.clear()

        // The text must hold three '$'-separated sections (chords, events, information); nextToken
        // throws NoSuchElementException if one is missing.
        val stk = StringTokenizer(songMapStr.trim())
        val chords = stk.nextToken("$")
        val events = stk.nextToken("$")
        val information = stk.nextToken("$")

        // add chords
        chordList = dataHandler.stringToChordMap(chords)

        // add song infor from map
        val infoStr =
            information.substring(information.indexOf("#") + 1, information.lastIndexOf("#"))
        // Fields sit between the first and last '#' and are split on ':'. Index 0 is title, 1
        // soundFont, 2 swing, 3 human and 4 bpm; toInt throws on non-numeric text.
        val infoArr = infoStr.split(":")
        title = dataHandler.filterData(infoArr[0])
        soundFont = dataHandler.filterData(infoArr[1])
        soundFont = RhinoUtil.checkSoundFont(soundFont)
        bpm = dataHandler.filterData(infoArr[4]).toInt()
        swing = dataHandler.filterData(infoArr[2]).toInt()
        human = dataHandler.filterData(infoArr[3]).toInt()

        // get repeatBar and beatNum
        val info = chordList[BarChaser(0, 0, 0)]!!
        repeatBar = info.root.toInt()
        beatNum = info.quality.toInt()

        // retrieve rhythm or master view
        masterView = if (dataHandler.checkMasterView(info.rhythm)) info.rhythm else "v_1"

        songInfor = SongInfor(
            protocol = JsonKeys.CUR_PROTOCOL,
            type = type,
            instrument = instrument,
            title = title,
            category = category,
            style = style,
            soundFont = soundFont,
            masterView = masterView,
            startBar = startBar,
            repeatBar = repeatBar,
            tableBar = this.tableBar,
            beatNum = beatNum,
            beatVal = beatVal,
            bpm = bpm,
            swing = swing,
            human = human
        )

        // remove the infor from chordList
        chordList.remove(BarChaser(0, 0, 0))

        // add loops from the String
        loopList = dataHandler.stringToLoopListMap(events)

        // set tableBar
        if (chordList.size > 0) {
            val lastBar = chordList.lastKey().bar
            // Rounds the last chord's bar up to a multiple of 4: bar 9 gives (9 / 4 + 1) * 4 = 12,
            // while bar 8 stays 8.
            tableBar = if (lastBar % 4 != 0) (lastBar / 4 + 1) * 4 else lastBar
        }

        // Unlike loadData, this always rebuilds the activity, whatever fromProgression says.
        setupActivity()
    }

    /**
     * To load the data from JSON
     *
     * @param data the song as a JSON string
     */

    override fun loadData(data: String): Boolean {
        // Playback is stopped before the maps are cleared and restarted only after a successful
        // load.
        val wasRunning = if (isRunning) {
            stopTable()
            true
        } else {
            false
        }

        // clear whole variables
        sectionList.clear()
        chordList.clear()
        loopList.clear()

        try {
            val jsonRoot = JSONObject(data)

            // add song infor from json
            jsonRoot.optJSONObject("songInfors")
                ?.let { json ->
                    songInfor = dataHandler.getSongInfor(json)
                    getSongInformation(songInfor)
                }

            // add sectionList from jsonRoot
            sectionList = dataHandler.sectionListJsonToMap(jsonRoot.optJSONObject("sectionList"))

            // add chordList from jsonRoot
            chordList = dataHandler.chordListJsonToMap(jsonRoot.optJSONObject("chordList"))

            // add loopList from jsonRoot
            loopList = dataHandler.loopListJsonToMap(jsonRoot.optJSONObject("loopList"))

        } catch (e: JSONException) {
            e.printStackTrace()
            return false
        }

        if (!fromProgression) {
            setupActivity()
        }

        if (wasRunning) {
            playTable()
        }

        return true
    }

    override fun playTable() {
        // check repeatBar and startBar; an export always starts at bar 1
        if (!Sequencer.EVENT.EXPORT && !fromTop && songTable.focusedChaser.bar > repeatBar) {
            RhinoToast.rhinoToast(this, RToast.WARNING, "The start bar must be less than the repeat bar.")
            return
        }

        // Rebuilt before every start so that edits made while stopped are heard.
        makePlayingList()

        // switch button from play to pause, and vice versa
        if (!Sequencer.EVENT.EXPORT && !fromProgression) {
            songControl.seqPlay?.visibility = View.GONE
            songControl.seqStop?.visibility = View.VISIBLE

            findViewById<TextView>(R.id.chordView).text = ""
        }

        // Set before the loop starts; loadData reads this flag to decide whether to restart
        // playback.
        isRunning = true

        // run the Loop-Process
        processLoop.playLoop()
    }

    override fun stopTable() {
        super.stopTable()

        if (!Sequencer.EVENT.EXPORT && !fromProgression) {
            songControl.seqStop!!.visibility = View.GONE
            songControl.seqPlay!!.visibility = View.VISIBLE
        }

        // change view as start
        if (!fromProgression) {
            // viewReset clears only the preview, not the chord view.
            viewReset()
        }

        // to reset from exporting
        Sequencer.EVENT.EXPORT = false
    }

    // insertChord
    fun inputChord() {
        // A rest carries no root or bass note.
        if (quality == "rest") {
            rootNote = ""
            bassNote = ""
        }

        // To put the Chord on the focused Chaser
        chordList[songTable.focusedChaser] = ChordInfor(rootNote, quality, bassNote, "", "")

        // makePlayingList
        makePlayingList()

        // To attach chords on the songTable
        songTable.attachChords()
    }

    // To update the chord, 1:root, 2:quality, 3:bass
    fun updateChord(update: Update) {
        // Does nothing when the focused chaser holds no chord.
        val infor = chordList[songTable.focusedChaser]
        if (infor != null) {
            var toRoot = infor.root
            var toQuality = infor.quality
            var toBass = infor.bass

            when (update) {
                Update.Root -> {
                    // In this branch the new root comes from bassNote. If the chord's root equals
                    // its bass, the bass follows: C/C with bassNote "D" becomes D/D. Otherwise
                    // only the root changes, and bassNote and bassNum are set back to the chord's
                    // bass.
                    if (toRoot == toBass) {
                        toRoot = bassNote
                        rootNote = toRoot
                        rootNum = bassNum

                        toBass = toRoot
                    } else {
                        toRoot = bassNote
                        rootNote = toRoot
                        rootNum = bassNum

                        bassNote = toBass
                        bassNum = noteHandler.bassToNum(bassNote, oldBassNum)
                    }
                    quality = toQuality
                }
                Update.Quality -> {
                    // The chord takes the current quality, and the root and bass fields are
                    // reloaded from the chord so later updates start from it.
                    toQuality = quality
                    toRoot = infor.root
                    rootNote = toRoot
                    rootNum = noteHandler.bassToNum(rootNote, oldBassNum)

                    toBass = infor.bass
                    bassNote = toBass
                    bassNum = noteHandler.bassToNum(bassNote, oldBassNum)
                }
                Update.Bass -> {
                    // Only the bass changes, taken from bassNote; the root fields are reloaded
                    // from the chord.
                    toBass = bassNote
                    quality = toQuality
                    toRoot = infor.root
                    rootNote = toRoot
                    rootNum = noteHandler.bassToNum(rootNote, oldBassNum)
                }
            }

            // Unlike inputChord, this keeps the chord's rhythm and dynamic.
            chordList[songTable.focusedChaser] = ChordInfor(toRoot, toQuality, toBass, infor.rhythm, infor.dynamic)

            // makePlayingList
            makePlayingList()

            // To attach chords on the song
            songTable.attachChords()
        }
    }

    // To change the viewer of Chord
    internal fun chordViewChange(curChaser: BarChaser) {
        // Indicate the indicator when the player-type
        val delayMillis = Timing.indicatorDelayMillis()

        // The Handler is bound to the calling thread's looper. After
        // Timing.indicatorDelayMillis(), both the chord view and the preview are updated together.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                runChordView(curChaser)
                runPreView(curChaser)
            }
        }, delayMillis)
    }

    private fun runChordView(curChaser: BarChaser) {
        val infor: ChordInfor? = chordList[curChaser]
        // With no chord exactly at this chaser, the chord view keeps its previous text.
        if (infor != null) {
            findViewById<TextView>(R.id.chordView).text = noteHandler.getHtmlForChord(infor.root, infor.quality, infor.bass, infor.rhythm, infor.dynamic)
        }
    }

    private fun runPreView(curChaser: BarChaser) {
        // Takes the next chord after the current chaser, even if the current one has no entry.
        // Past the last chord it wraps to the first: with chords at bars 1, 3 and 5, a chaser at
        // bar 5 previews bar 1.
        var nextChaser = chordList.higherKey(curChaser)
        if (nextChaser == null) {
            if (chordList.isEmpty()) return
            nextChaser = chordList.firstKey()
        }

        val infor: ChordInfor? = chordList[nextChaser]
        if (infor != null) {
            findViewById<TextView>(R.id.preView).text = noteHandler.getHtmlForChord(infor.root, infor.quality, infor.bass, infor.rhythm, infor.dynamic)
        }
    }

    // To reset the preView
    private fun viewReset() {
        findViewById<TextView>(R.id.preView).text = ""
    }

    fun changeChordView() {
        // Shows the chord being built from the fields, with no rhythm or dynamic.
        findViewById<TextView>(R.id.chordView).text = noteHandler.getHtmlForChord(rootNote, quality, bassNote, "", "")
    }

    // the S key toggles the slash chord
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // S is consumed and returns true; every other key goes to the superclass.
        var handled = true
        when (keyCode) {
            KeyEvent.KEYCODE_S -> {
                // The button is found by its "slash" tag inside qualityLayout.
                var slash = findViewById<LinearLayout>(R.id.qualityLayout).findViewWithTag<Button>("slash")
                if (slashChord) {
                    slashChord = false
                    slash.setTextColor(Color.BLACK)
                } else {
                    slashChord = true
                    slash.setTextColor(Color.RED)
                }
            }
            else -> handled = super.onKeyDown(keyCode, event)
        }
        return handled
    }

    /** Indicate the progression layout **/

    private lateinit var rwcpProgLayout: LinearLayout

    fun setProgLayout(chordTable: LinearLayout) {
        // preBar is reset to 0 so the first bar indicated on this layout always gets a post.
        preCount = 0
        rwcpProgLayout = chordTable
        preBar = 0
    }

    /**
     * The button selected last, deselected before the next one is selected.
     */
    private var preSeleBtn: Button? = null
    private var preBar = 0
    /**
     * A dedicated handler, so removeCallbacksAndMessages(null) cancels only the progression posts.
     */
    private var progHandler: Handler = Handler()

    fun indicateRwcpProg(barChaser: BarChaser) {
        val bar = barChaser.bar
        // Bar 999 clears the selection, resets the state and cancels any pending selection.
        if (bar == 999) {
            // to set previous chord to non-selected
            if (preSeleBtn != null) preSeleBtn?.isSelected = false

            preBar = 0
            preSeleBtn = null
            progHandler.removeCallbacksAndMessages(null);
        } else if (preBar != bar) {
            // Indicate the indicator when the player-type
            val delayMillis = Timing.indicatorDelayMillis()

            progHandler.postDelayed(object : Runnable {
                override fun run() {
                    preSeleBtn?.isSelected = false

                    // Buttons are tagged with the first-beat chaser of their bar. If no button
                    // matches, the old one is still deselected but stays in preSeleBtn.
                    val curBtn = rwcpProgLayout.findViewWithTag<Button>(BarChaser(bar, 1, 0))
                    curBtn?.apply {
                        curBtn?.isSelected = true
                        preSeleBtn = curBtn
                    }
                }
            }, delayMillis)
        }
    }

}
