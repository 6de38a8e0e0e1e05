/*
 * Shows category, style or section names of a LoopActivity in a RecyclerView and drives the
 * step-by-step choice between them. Each bound row shows its name and is highlighted when it
 * equals the activity's current value for this adapter's CateType. Clicking a row stores the value
 * on the activity and in preferences. It then fills the next list (category, then style, then
 * section, then loop), or in APPLY_STYLE or APPLT_SECTION mode opens a RhinoDialog instead. Before
 * a row is highlighted, the backgrounds of all visible rows are cleared, so one row per list looks
 * selected.
 */
package com.alnetec.loopmaker.activity.loop

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Extra
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.loopmaker.support.util.RhinoDialog
import com.alnetec.loopmaker.support.util.ViewUtil

/**
 * cateType picks which activity field, RecyclerView id and follow-up list every row uses; null
 * entries in cateList are shown as empty names.
 */
class CateAdapter (context: Context, private val cateList: List<String?>, val cateType: CateType) :
    RecyclerView.Adapter<CateAdapter.ViewHolder>() {

    /**
     * The cast throws ClassCastException unless the context is a LoopActivity.
     */
    val activity = context as LoopActivity

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.list_loop_name, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A new ListItem is made on each bind, so a recycled holder always shows the name at its
        // current position.
        holder.setListItem(ListItem(position))
    }

    override fun getItemCount(): Int = cateList.size

    inner class ListItem(position: Int){
        /**
         * Only the bound position is read; a null key (a record without that field) shows as "".
         */
        val cateName = cateList[position] ?:""
    }

    inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val name: TextView = item.findViewById(R.id.name)

        internal fun setListItem(item: ListItem) {
            name.text = item.cateName
            // Loop has no stored selection here and compares against the empty string.
            val selectedCate = when (cateType) {
                CateType.Category -> activity.category
                CateType.Style -> activity.style
                CateType.Section -> activity.section
                else -> ""
            }
            // Highlight the entry that matches the current selection
            if (item.cateName == selectedCate) {
                // Each type maps to its own RecyclerView id; Loop falls back to the category list.
                val parent = when (cateType) {
                    CateType.Category -> activity.findViewById<RecyclerView>(R.id.jamtrackCate)
                    CateType.Style -> activity.findViewById<RecyclerView>(R.id.jamtrackStyle)
                    CateType.Section -> activity.findViewById<RecyclerView>(R.id.jamtrackSection)
                    else -> activity.findViewById<RecyclerView>(R.id.jamtrackCate)
                }
                val childCount = parent.childCount
                // Only rows currently laid out are cleared; rows bound later lose their background
                // through the else branch below.
                for (i in 0 until childCount) {
                    // Each child row view is cast to TextView, so any other root view type throws
                    // ClassCastException.
                    val tv = parent.getChildAt(i) as TextView
                    tv.background = null
                }
                name.setBackgroundColor(ViewUtil.getColorFromRes(activity, R.color.loopListSelected))
            } else name.background = null
            name.setOnClickListener {
                when (cateType) {
                    CateType.Category -> {
                        // Example: tapping "Rock" in the category list sets activity.category to
                        // "Rock", saves it under the key "category" and loads the style list for
                        // "Rock".
                        activity.category = item.cateName
                        activity.prefsHandler.optionEditor.putString(Extra.category, activity.category)
                        // apply() writes in the background; later binds compare against the
                        // activity field, not the stored preference.
                        activity.prefsHandler.optionEditor.apply()
                        activity.setStyleList(item.cateName)
                    }
                    CateType.Style -> {
                        activity.style = item.cateName
                        activity.prefsHandler.optionEditor.putString(Extra.style, activity.style)
                        activity.prefsHandler.optionEditor.apply()
                        // In APPLY_STYLE mode the choice goes to the dialog, and no section list
                        // is loaded.
                        if (activity.intentCode == IntentCode.APPLY_STYLE) {
                            RhinoDialog().askChangeLoop(activity, IntentCode.APPLY_STYLE, item.cateName)
                        } else {
                            activity.setSectionList(item.cateName)
                        }
                    }
                    CateType.Section -> {
                        activity.section = item.cateName
                        activity.prefsHandler.optionEditor.putString(Extra.section, activity.section)
                        activity.prefsHandler.optionEditor.apply()
                        // Same as for style: APPLT_SECTION hands the section to the dialog instead
                        // of loading loops.
                        if (activity.intentCode == IntentCode.APPLT_SECTION) {
                            RhinoDialog().askChangeLoop(activity, IntentCode.APPLT_SECTION, item.cateName)
                        } else activity.setLoopList(item.cateName)
                    }
                    else -> {
                    }
                }
                // On click the list is taken from the clicked row's parent, not looked up by id.
                val parent = it.parent as RecyclerView
                val childCount = parent.childCount
                for (i in 0 until childCount) {
                    val tv = parent.getChildAt(i) as TextView
                    tv.background = null
                }
                it.setBackgroundColor(ViewUtil.getColorFromRes(this@CateAdapter.activity, R.color.loopListSelected))
            }
        }
    }
}
