/*
 * RecyclerView adapter that lists favorite rows from a cursor supplied by the caller, which it
 * reads but never closes. Each bind moves the cursor to the row and copies _id, num and name into
 * a ListItem, which the ViewHolder displays and wires to two listeners. A tap looks up that _id in
 * the progression table of a separately opened database, stores the row's prog_id in
 * Progression.PROG_ID, sets mode 4 and asks the activity to refresh. A long press opens FavorPopup
 * with the three values under request code IntentCode.FAVOR.
 */
package com.alnetec.loopmaker.activity.progression

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.IntentCode

class FavorAdapter(context: Context, private val mCursor: Cursor) : RecyclerView.Adapter<FavorAdapter.ViewHolder>(){
    /**
     * Throws ClassCastException unless the context is a Progression.
     */
    internal val activity : Progression = context as Progression
    /**
     * Opened read-write when the adapter is built, so a missing file fails the constructor; the
     * tap handler queries progression through this handle, not through mCursor.
     */
    internal val database : SQLiteDatabase = SQLiteDatabase.openDatabase(
            "data/data/${activity.packageName}/databases/${Config.DemoDbName}", null, SQLiteDatabase.OPEN_READWRITE)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(activity).inflate(R.layout.list_favorite, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // ListItem reads whatever row the cursor is on, so the move has to come first.
        mCursor.moveToPosition(position)
        holder.setListItem(ListItem(mCursor))
        activity.setFadeAnimation(holder.itemView)
    }

    /**
     * get Item count
     */
    override fun getItemCount(): Int {
        // The count is fixed by the cursor, so changed data only shows up with a new cursor and a
        // new adapter.
        return mCursor.count
    }

    class ListItem(mCursor : Cursor){
        /**
         * Every column is read as a string; if a column is absent, getColumnIndex gives -1 and
         * getString throws.
         */
        val id : String = mCursor.getString(mCursor.getColumnIndex("_id"))
        val num : String = mCursor.getString(mCursor.getColumnIndex("num"))
        val name : String = mCursor.getString(mCursor.getColumnIndex("name"))
    }

    /**
     * ViewHolder
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val favorRow : LinearLayout = itemView.findViewById(R.id.favor_row)
        private val favorNum : TextView = itemView.findViewById(R.id.favor_num)
        private val favorName : TextView = itemView.findViewById(R.id.favor_name)

        /**
         * Set list_favorite button and action listener
         */

        internal fun setListItem(item : ListItem){
            favorNum.text = item.num
            favorName.text = item.name

            favorRow.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    try{
                        val cursor : Cursor = database.rawQuery(
                                "SELECT * FROM `progression` WHERE `_id` = ? ; ", arrayOf(item.id))
                        // When no progression row matches, moveToFirst fails, the read below
                        // throws, use closes the cursor, and the catch leaves PROG_ID and the mode
                        // untouched.
                        cursor.use {
                            it.moveToFirst()
                            Progression.PROG_ID = it.getString(it.getColumnIndex("prog_id"))
                        }
                        // Both flags are set before updateList is called.
                        activity.fromFavor = true
                        Progression.CURRENT_MODE = Progression.MODE_CHORD
                        activity.updateList()
                    }catch (e : Exception){
                        e.printStackTrace()
                    }
                }
            })

            favorRow.setOnLongClickListener(object : View.OnLongClickListener{
                override fun onLongClick(v: View?): Boolean {
                    val intentPopup = Intent(activity, FavorPopup::class.java)
                    intentPopup.putExtra("_id", item.id)
                    intentPopup.putExtra("num", item.num)
                    intentPopup.putExtra("name", item.name)
                    // The ordinal of IntentCode.FAVOR is the request code that the activity's
                    // result handling receives.
                    activity.startActivityForResult(intentPopup, IntentCode.FAVOR.ordinal)
                    return true
                }

            })
        }
    }
}
