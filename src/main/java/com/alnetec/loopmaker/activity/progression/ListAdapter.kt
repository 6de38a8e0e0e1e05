/*
 * Shows the rows of a cursor as a list whose text and click behaviour depend on the shared
 * CURRENT_MODE in Progression's companion. Binding moves the cursor to the row's position and
 * copies that row into a ListItem. The holder then sets the text and attaches a click handler.
 * Clicks step the mode from the first category to the second, then to progression names and then
 * to chords, storing the picked value before calling activity.updateList(). A name whose file
 * contains "pdf" opens DescActivity instead.
 */
package com.alnetec.loopmaker.activity.progression

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.progression.Progression.Companion.CATE_1
import com.alnetec.loopmaker.activity.progression.Progression.Companion.CATE_2
import com.alnetec.loopmaker.activity.progression.Progression.Companion.CURRENT_MODE
import com.alnetec.loopmaker.activity.progression.Progression.Companion.MODE_CATE_1
import com.alnetec.loopmaker.activity.progression.Progression.Companion.MODE_CATE_2
import com.alnetec.loopmaker.activity.progression.Progression.Companion.MODE_CATE_3
import com.alnetec.loopmaker.activity.progression.Progression.Companion.MODE_CHORD
import com.alnetec.loopmaker.activity.progression.Progression.Companion.PROG_ID
import com.alnetec.loopmaker.support.util.DescActivity

class ListAdapter(context: Context, private val mCursor: Cursor) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {

    /**
     * The cast fails at construction unless the context passed in is a Progression.
     */
    private val activity = context as Progression

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cateName: TextView
        // The row's own layout and colour, given back when the holder shows another row.
        private val rowParams: ViewGroup.LayoutParams
        private val rowGravity: Int
        private val rowColors: ColorStateList

        /**
         * These are read once, right after inflation, so they hold the layout's values before any
         * bind changes them.
         */
        init {
            cateName = itemView.findViewById<TextView>(R.id.cate_name)
            rowParams = cateName.layoutParams
            rowGravity = cateName.gravity
            rowColors = cateName.textColors
        }

        /**
         * position is used only to tell whether this is the last row; with 10 rows, only position
         * 9 matches itemCount - 1.
         */
        internal fun setListItem(item: ListItem, position: Int) {
            val orientation = activity.resources.configuration.orientation
            // In landscape the layout and gravity are left as they are.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Only the last row gets the 200px bottom margin and gravity 4. Holders are
                // recycled, so any other row gets the row's own layout back.
                if (position == itemCount - 1) {
                    val params = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    params.setMargins(0, 0, 0, 200)
                    cateName.layoutParams = params
                    cateName.gravity = 4
                } else {
                    cateName.layoutParams = rowParams
                    cateName.gravity = rowGravity
                }
            }

            // Mode 1: first category, 2: second category, 3: progression name, 4: progression id
            var setStr: String? = null
            // In any mode not listed here setStr stays null, so the text is cleared and clicks do
            // nothing.
            when (CURRENT_MODE) {
                MODE_CATE_1 -> setStr = item.cate1
                MODE_CATE_2 -> setStr = item.cate2
                MODE_CATE_3 -> {
                    setStr = item.name
                    if ("e" == item.rate) {
                        // Items rated "e" get the dimmed text colour, the others the row's own, as
                        // a recycled holder may have shown an "e" row.
                        cateName.setTextColor(ContextCompat.getColor(activity, R.color.colorTextOut))
                    } else cateName.setTextColor(rowColors)
                }
                MODE_CHORD -> setStr = item.progId
            }

            cateName.text = setStr
            // A val copy lets the null check inside the lambda smart-cast to String.
            val finalSetStr = setStr
            // The listener is replaced on every bind, so a recycled holder acts on its current
            // item. CURRENT_MODE is read when the click happens, not when the row is bound.
            cateName.setOnClickListener {
                if (finalSetStr != null) {
                    // Separator rows are not clickable
                    if (finalSetStr.contains("-----")) {
                        return@setOnClickListener
                    }

                    // Each branch sets the shared fields before calling updateList(), so the
                    // rebuilt list reads the new mode and selection.
                    when (CURRENT_MODE) {
                        MODE_CATE_1 -> {
                            CATE_1 = item.cate1
                            CURRENT_MODE = MODE_CATE_2
                            activity.updateList()
                        }
                        MODE_CATE_2 -> {
                            CATE_2 = item.cate2
                            CURRENT_MODE = MODE_CATE_3
                            activity.updateList()
                        }
                        MODE_CATE_3 -> {
                            // Any file value containing "pdf" anywhere, such as "a.pdf", takes
                            // this branch.
                            val isPdf = item.file.contains("pdf")
                            if (isPdf) {
                                val intent = Intent(activity, DescActivity::class.java)
                                intent.putExtra("file", item.file)
                                // If a DescActivity is already in the task, the activities above
                                // it are cleared rather than a second copy being stacked.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                activity.startActivity(intent)
                            } else {
                                activity.fromFavor = false
                                PROG_ID = item.progId
                                CURRENT_MODE = MODE_CHORD
                                activity.updateList()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(activity).inflate(R.layout.list_cate, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The cursor must be on the row before ListItem reads it, because ListItem reads whichever
        // row is current.
        mCursor.moveToPosition(position)
        holder.setListItem(ListItem(mCursor), position)
        activity.setFadeAnimation(holder.itemView)
    }

    override fun getItemCount(): Int {
        // One list row per cursor row; the adapter itself never re-queries the cursor.
        return mCursor.count
    }

    /**
     * Columns are looked up by name on the cursor's current row. Each value must be non-null,
     * because a null from getString assigned to a non-null String property throws
     * NullPointerException.
     */
    class ListItem(cur: Cursor) {
        val progId: String = cur.getString(cur.getColumnIndex("prog_id"))
        val cate1: String = cur.getString(cur.getColumnIndex("cate1"))
        val cate2: String = cur.getString(cur.getColumnIndex("cate2"))
        val name: String = cur.getString(cur.getColumnIndex("name"))
        val file: String = cur.getString(cur.getColumnIndex("file"))
        val rate: String = cur.getString(cur.getColumnIndex("rate"))
    }
}
