/*
 * RecyclerView adapter for the examples of one progression (MODE_CHORD). Each row of the example
 * cursor holds its ex_num and, in the progression column, a song JSON with songInfors and
 * chordList, the same shape the user progressions of chordplayer.db have. A tap plays the example's
 * chords through the engine the way the song player's sub play does: the bass on channel 0 and a
 * five-note voicing on channel 1, scheduled with Event.send from now on. stopTable clears what is
 * still scheduled and silences the synth. A long press adds the progression to the favorites under
 * its progression _id, which FavorAdapter looks up again.
 */
package com.alnetec.loopmaker.activity.progression

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.loopmaker.R
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.SongInfor
import com.alnetec.sequencer.midi.DataHandler
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.midi.secondary.SubPlayEvent
import com.alnetec.sequencer.note.NoteHandler
import com.alnetec.sequencer.voicing.ChordVoicing
import org.json.JSONException
import org.json.JSONObject
import java.util.TreeMap

class AudioAdapter(context: Context, private val mCursor: Cursor, private val name: String) : RecyclerView.Adapter<AudioAdapter.ViewHolder>() {

    /**
     * Throws ClassCastException unless the context is a Progression.
     */
    internal val activity: Progression = context as Progression

    private val dataHandler = DataHandler()
    private val noteHandler = NoteHandler()
    private val subPlayEvent = SubPlayEvent()
    private val chordVoicing = ChordVoicing()

    /**
     * The favorite table is keyed by the progression's _id (FavorAdapter reads the progression back
     * by it), so every example of this progression adds the same favorite.
     */
    private val favId: Int = activity.database.rawQuery(
            "SELECT `_id` FROM `progression` WHERE `prog_id` = ? LIMIT 1 ;", arrayOf(Progression.PROG_ID)).use {
        if (it.moveToFirst()) it.getInt(0) else 0
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val adapter: AudioAdapter = this@AudioAdapter
        private val exampleTitle: TextView = itemView.findViewById(R.id.example_title)
        private val exampleChords: TextView = itemView.findViewById(R.id.example_chords)

        internal fun setListItem(item: ListItem) {
            val title = if (item.songInfor.title.isNotEmpty()) item.songInfor.title else name
            exampleTitle.text = "${item.exNum}. $title"
            exampleChords.text = RhinoUtil.fromHtml(item.chordList.values.joinToString(" - ") {
                noteHandler.getStringForChord(it.root, it.quality, it.bass, it.rhythm, it.dynamic)
            })

            itemView.setOnClickListener { playExample(item) }
            itemView.setOnLongClickListener(FavoriteLongClickListener(this, favId, name))
        }
    }

    /**
     * Snapshot of one example row; text that is not JSON gives an example with no chords.
     */
    inner class ListItem(cur: Cursor) {
        val exNum: String = cur.getString(cur.getColumnIndex("ex_num"))
        private val root: JSONObject = try {
            JSONObject(cur.getString(cur.getColumnIndex("progression")))
        } catch (e: JSONException) {
            JSONObject()
        }
        val songInfor: SongInfor = dataHandler.getSongInfor(root.optJSONObject("songInfors") ?: JSONObject())
        val chordList: TreeMap<BarChaser, ChordInfor> = dataHandler.chordListJsonToMap(root.optJSONObject("chordList"))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(activity).inflate(R.layout.list_example, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        mCursor.moveToPosition(position)
        holder.setListItem(ListItem(mCursor))
        activity.setFadeAnimation(holder.itemView)
    }

    override fun getItemCount(): Int {
        return mCursor.count
    }

    /**
     * Plays the example once at its bpm. Each chord sounds until the next one (a rest only ends the
     * previous chord), and the last one until the end of repeatBar or of its own bar if later.
     */
    private fun playExample(item: ListItem) {
        stopTable()
        val beatNum = item.songInfor.beatNum
        Timing.TIME_PER_TICK = 60000000L / item.songInfor.bpm / Timing.RESOLUTION
        Sequencer.EVENT.setStartTime(Timing.systemMicroTime())

        var oldBassNum = 28
        var oldChordSet = intArrayOf(0, 0, 0, 0, 0)
        for ((chaser, chord) in item.chordList) {
            val tick = (((chaser.bar - 1) * beatNum + chaser.beat - 1) * Timing.RESOLUTION + chaser.tick).toLong()
            val time = tick * Timing.TIME_PER_TICK
            subPlayEvent.stopSubBass(oldBassNum, tick, time)
            subPlayEvent.stopSubKey(oldChordSet, tick, time)
            if (chord.quality == "rest") continue

            val rootNum = noteHandler.bassToNum(chord.root, oldBassNum)
            val bassNum = noteHandler.bassToNum(chord.bass, oldBassNum)
            val chordSet = chordVoicing.chordVoicing(rootNum, chord.quality, bassNum, oldChordSet)
            subPlayEvent.playSubBass(bassNum, tick, time)
            subPlayEvent.playSubKey(chordSet, tick, time)
            oldBassNum = bassNum
            oldChordSet = chordSet
        }

        val lastBar = if (item.chordList.isEmpty()) 0 else item.chordList.lastKey().bar
        val endTick = (maxOf(item.songInfor.repeatBar, lastBar) * beatNum * Timing.RESOLUTION).toLong()
        val endTime = endTick * Timing.TIME_PER_TICK
        subPlayEvent.stopSubBass(oldBassNum, endTick, endTime)
        subPlayEvent.stopSubKey(oldChordSet, endTick, endTime)
    }

    /**
     * Removes the events still waiting on the engine's executor and silences every channel, as
     * Rhino.stopTable does for the other screens.
     */
    fun stopTable() {
        for (runnable in Sequencer.EVENT.eventExecutor.queue) {
            Sequencer.EVENT.eventExecutor.remove(runnable)
        }
        Sequencer.FLUID_SYNTH.stopAllTablePlay()
    }
}
