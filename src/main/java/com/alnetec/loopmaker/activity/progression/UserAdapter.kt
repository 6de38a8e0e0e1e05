/*
 * Binds each row of the progression cursor to a list item, parsing the JSON stored in that row.
 * Each item shows the progression's title, bar count, beats, tempo and chord line.
 * onBindViewHolder moves the shared cursor to the row and copies its id and JSON into a ListItem.
 * setListItem then wires the item: a tap returns the JSON to UserActivity's caller, and a long
 * press deletes the row and restarts the screen. makeChord builds the chord text from the map that
 * DataHandler parses.
 */
package com.alnetec.loopmaker.activity.progression

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.midi.DataHandler
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.note.NoteHandler
import org.json.JSONException
import org.json.JSONObject
import java.util.TreeMap

class UserAdapter(context: Context, private var mCursor : Cursor) : RecyclerView.Adapter<UserAdapter.ViewHolder>(){

    /**
     * The context must be a UserActivity, or construction throws ClassCastException; the holders
     * use its database, its result and its refresh.
     */
    internal val activity: UserActivity = context as UserActivity
    private val dataHandler = DataHandler()
    private val noteHandler = NoteHandler()

    inner class ViewHolder(itemView: android.view.View) : RecyclerView.ViewHolder(itemView){

        private val userList = itemView.findViewById<LinearLayout>(R.id.userList)
        private val dataName = itemView.findViewById<TextView>(R.id.dataName)
        private val dataBar = itemView.findViewById<TextView>(R.id.dataBar)
        private val dataBeat = itemView.findViewById<TextView>(R.id.dataBeat)
        private val dataTempo = itemView.findViewById<TextView>(R.id.dataTempo)
        private val dataPattern = itemView.findViewById<TextView>(R.id.data_pattern)

        internal fun setListItem(item: ListItem){

            // Sends the raw JSON back under "progression" with RESULT_OK and closes the list.
            userList.setOnClickListener {
                val intent = Intent()
                intent.putExtra("progression", item.progression)
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()

            }

            userList.setOnLongClickListener {
                // Deletes by the row's _id; the open cursor does not see the change, so refresh
                // restarts the screen to query again.
                activity.playerDb.execSQL("DELETE FROM `progression` WHERE `_id` = ?;", arrayOf<Any>(item.idStr))
                RhinoToast.rhinoToast(activity, RToast.NORMAL, "Deleted.")
                activity.refresh()

                return@setOnLongClickListener true
            }

            // Malformed JSON only logs a stack trace, and the row still appears with whatever text
            // was set before the failure.
            try {
                val root = JSONObject(item.progression)

                val songInforsJson = root.optJSONObject("songInfors")
                if (songInforsJson != null) {
                    val songInfors = dataHandler.getSongInfor(songInforsJson)
                    dataName.text = songInfors.title
                    dataBar.text = songInfors.repeatBar.toString()
                    dataBeat.text = songInfors.beatNum.toString()
                    dataTempo.text = songInfors.bpm.toString()
                }

                val chordListJson = root.optJSONObject("chordList")
                val chordList = dataHandler.chordListJsonToMap(chordListJson)
                val chordListStr = makeChord(chordList)

                dataPattern.text = RhinoUtil.fromHtml(chordListStr)

            } catch (e: JSONException) {
                e.printStackTrace()
            }


        }
    }

    /**
     * Copies the two columns out of the cursor so the listeners keep this row's values after the
     * shared cursor moves on.
     */
    class ListItem(cursor: Cursor)

    {
        val idStr: String = cursor.getString(cursor.getColumnIndex("_id"))
        val progression: String = cursor.getString(cursor.getColumnIndex("progression"))
    }

    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(activity).inflate(R.layout.list_progression, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // One cursor serves every row, so it must be positioned before ListItem reads from it.
        mCursor.moveToPosition(position)
        holder.setListItem(ListItem(mCursor))
    }

    override fun getItemCount(): Int {
        return mCursor.count
    }

    private fun makeChord(chordList: TreeMap<BarChaser, ChordInfor>): String {
        val str = StringBuilder()
        for (item in chordList.entries){
            val chord = item.value
            str.append(noteHandler.getStringForChord(chord.root, chord.quality, chord.bass, chord.rhythm, chord.dynamic))
            str.append(" - ")
        }
        // Drop the trailing separator; an empty list yields "none"
        return try {
            // For an empty map the length is 0, so the end index of -2 throws and the catch
            // returns "none".
            str.toString().substring(0, str.length-2)
        } catch (e: Exception){
            "none"
        }
    }


}
