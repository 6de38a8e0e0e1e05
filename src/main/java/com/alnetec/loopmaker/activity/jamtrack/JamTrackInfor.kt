/*
 * Fills the jam track info fields of a JamTrackMixer screen. On construction, if the activity was
 * opened with EDIT_TRACK, the track JSON from the intent goes to
 * activity.getJamTrackFromTrackJsonStr first. setJamTrackInfors then reads activity.trackInfor
 * into the text fields. Drop-down suggestion adapters are then attached to the category and
 * section fields, in both edit and new-track modes.
 */
package com.alnetec.loopmaker.activity.jamtrack

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView

import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Extra
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.loopmaker.activity.loop.CateType
import com.alnetec.loopmaker.activity.loop.CategoryHandler

class JamTrackInfor(context: Context) {
    /**
     * The cast throws ClassCastException unless the context is a JamTrackMixer.
     */
    private val activity = context as JamTrackMixer

    init {
        // Outside edit mode the fields keep their existing text and only the adapters below are
        // set.
        if (activity.intent != null && activity.intentCode == IntentCode.EDIT_TRACK) {
            val jamTrackJsonStr = activity.intent.getStringExtra(Extra.jamTrack)
            activity.getJamTrackFromTrackJsonStr(jamTrackJsonStr)
            setJamTrackInfors()
        }
        setCategoryEt(CateType.Category)
        setCategoryEt(CateType.Style)
        setCategoryEt(CateType.Section)
        setCategoryEt(CateType.Loop)
    }

    /**
     * Copies five trackInfor values into their fields; sampleBar is numeric, so it is shown
     * through toString.
     */
    internal fun setJamTrackInfors() {
        activity.findViewById<AutoCompleteTextView>(R.id.jamCateEt).setText(activity.trackInfor.category)
        activity.findViewById<AutoCompleteTextView>(R.id.jamStyleEt).setText(activity.trackInfor.style)
        activity.findViewById<AutoCompleteTextView>(R.id.jamSectionEt).setText(activity.trackInfor.section)
        activity.findViewById<AutoCompleteTextView>(R.id.jamLoopEt).setText(activity.trackInfor.loopName)
        activity.findViewById<AutoCompleteTextView>(R.id.jamSampleBarEt).setText(activity.trackInfor.sampleBar.toString())
    }

    private fun setCategoryEt(cateType: CateType) {
        when (cateType) {
            CateType.Category -> {
                val adapterSource = ArrayList<String>()
                // The shared categorySet is copied into a new list, so the adapter holds a
                // snapshot taken at construction.
                adapterSource.addAll(CategoryHandler.categorySet)
                val categoryAdapter = ArrayAdapter<String>(activity, R.layout.list_loop_name, adapterSource)
                activity.findViewById<AutoCompleteTextView>(R.id.jamCateEt).setAdapter(categoryAdapter)
            }
            CateType.Style -> {
            }
            CateType.Section -> {
                // Reads activity.sectionHandler, so its sectionSet must already be filled when
                // this object is created.
                val sectionAdapterSource = activity.sectionHandler.sectionSet.toList()
                val sectionAdapter = ArrayAdapter<String>(activity, R.layout.list_loop_name, sectionAdapterSource)
                activity.findViewById<AutoCompleteTextView>(R.id.jamSectionEt).setAdapter(sectionAdapter)
            }
            CateType.Loop -> {
            }
        }
    }
}
