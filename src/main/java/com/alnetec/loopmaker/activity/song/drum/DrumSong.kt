/*
 * Drum-specific song activity: it builds a DrumTable and DrumControl over the drum layout, loads
 * saved songs from JSON or an older '#'-delimited string, and starts or stops playback. loadData
 * stops a running table, clears the section, chord and loop lists, and refills them from JSON.
 * When there is no sectionList object it uses the legacy drum converter instead. It then rebuilds
 * the views and resumes play if the table had been running. setupActivity must run after
 * setContentView because the table and control look up views by id.
 */
package com.alnetec.loopmaker.activity.song.drum

import android.os.Bundle
import android.view.View
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.song.SongActivity
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.midi.RhinoUtil
import org.json.JSONException
import org.json.JSONObject

class DrumSong : SongActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_song_drum)

        setupActivity()
    }

    /**
     * The table is created before the control, then focus is restored. Each successful load calls
     * this again, so both are rebuilt over the newly loaded data.
     */
    override fun setupActivity() {
        songTable = DrumTable(this@DrumSong)
        songControl = DrumControl(this@DrumSong)
        focusRecovery.run()
    }

    override fun loadData(data: String): Boolean {
        // Remembers whether playback was active so it can be restarted after the reload; the table
        // is stopped before its lists are replaced.
        val alive = if (isRunning) {
            stopTable()
            true
        } else false

        sectionList.clear()
        chordList.clear()
        loopList.clear()

        try {
            val songJObj = JSONObject(data)

            // Without a songInfors object the load returns false after the lists were already
            // cleared, and a table that was playing stays stopped.
            val songInforJ = songJObj.optJSONObject("songInfors") ?: return false
            songInfor = dataHandler.getSongInfor(songInforJ)
            getSongInformation(songInfor)

            // A missing sectionList object marks the older drum format, in which everything is
            // derived from loopList.
            if (songJObj.optJSONObject("sectionList") == null) {
                legacyDrumLoadData(songJObj)
            } else {
                sectionList = dataHandler.sectionListJsonToMap(songJObj.optJSONObject("sectionList"))

                chordList = dataHandler.chordListJsonToMap(songJObj.optJSONObject("chordList"))

                loopList = dataHandler.loopListJsonToMap(songJObj.optJSONObject("loopList"))
            }

        } catch (e: JSONException) {
            // Malformed JSON returns false before setupActivity, so the views are not rebuilt and
            // playback is not resumed.
            e.printStackTrace()
            return false
        }

        setupActivity()

        if (alive) playTable()
        return true
    }

    override fun playTable() {
        // Unless playing from the top, the focused bar may not pass repeatBar; for example, focus
        // on bar 9 with repeatBar 8 shows the warning and nothing starts. An export always starts at
        // bar 1.
        if (!Sequencer.EVENT.EXPORT && !fromTop && songTable.focusedChaser.bar > repeatBar) {
            RhinoToast.rhinoToast(this, RToast.WARNING, "The start bar must be less than the repeat bar.")
            return
        }

        // An empty loop list means nothing to play, so no playing list is built and isRunning
        // stays false.
        if (loopList.size == 0) return

        makePlayingList()
        // During export the play and stop buttons are left as they are.
        if (!Sequencer.EVENT.EXPORT) {
            songControl.seqPlay?.visibility = View.GONE
            songControl.seqStop?.visibility = View.VISIBLE
        }

        isRunning = true
        processLoop.playLoop()
    }

    override fun stopTable() {
        super.stopTable()
        songControl.seqStop?.visibility = View.GONE
        songControl.seqPlay?.visibility = View.VISIBLE
    }

    /**
     * Builds sections, loops, repeatBar and tableBar from the older drum loopList and copies the
     * two bar values into songInfor. A missing loopList returns with the lists left empty. Any
     * error, such as an entry whose key is not bar:section:repeat or whose loop is not JSON, or an
     * empty loopList, is logged and passed on as a JSONException, so loadData reports the failure.
     */
    private fun legacyDrumLoadData(songJObj: JSONObject) {
        try {
            val loopListJ = songJObj.optJSONObject("loopList") ?: return
            val songMap = dataHandler.legacyDrumSongJsonToMap(loopListJ)

            sectionList = dataHandler.legacyDrumSectionList(songMap)
            chordList.clear() //clear empty data
            loopList = dataHandler.legacyDrumLoopList(songMap)
            repeatBar = dataHandler.legacyDrumFinalBar(songMap)
            songInfor.repeatBar = repeatBar

            tableBar = dataHandler.legacyCalTableBar(songMap)
            songInfor.tableBar = tableBar
        } catch (e: Exception) {
            e.printStackTrace()
            throw JSONException(e.toString())
        }
    }

    /**
     * The text between the first and last '#' holds colon-separated title, sound font, swing,
     * human and bpm in that order, read by index 0 to 4. These reads sit outside the try, so a
     * short field list or a non-numeric value throws out of the method.
     */
    override fun legacyLoadData(songMapStr: String) {
        val infoStr = songMapStr.substring(songMapStr.indexOf("#") + 1, songMapStr.lastIndexOf("#"))
        val infoArr = infoStr.split(":")

        title = dataHandler.filterData(infoArr[0])
        soundFont = dataHandler.filterData(infoArr[1])
        soundFont = RhinoUtil.checkSoundFont(soundFont)
        swing = dataHandler.filterData(infoArr[2]).toInt()
        human = dataHandler.filterData(infoArr[3]).toInt()
        bpm = dataHandler.filterData(infoArr[4]).toInt()

        try {
            // The same string is then parsed again as a whole into the song map that the legacy
            // drum converters use.
            val songMap = dataHandler.stringToSongMap(songMapStr)
            sectionList = dataHandler.legacyDrumSectionList(songMap)
            chordList.clear() //clear empty data
            loopList = dataHandler.legacyDrumLoopList(songMap)
            repeatBar = dataHandler.legacyDrumFinalBar(songMap)
            songInfor.repeatBar = repeatBar

            tableBar = dataHandler.legacyCalTableBar(songMap)

            setupActivity()
            RhinoToast.rhinoToast(this, RToast.NORMAL, "$title is opened.")
        } catch (e: Exception) {
            e.printStackTrace()
            RhinoToast.rhinoToast(this, RToast.ERROR, "$title open failed")
        }
    }
}
