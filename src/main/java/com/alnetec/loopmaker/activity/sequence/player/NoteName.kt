/*
 * Builds the vertical column of degree labels for the player screen and adds it to mainLayout
 * through the activity's noteLayout. On creation it first records every degree found in the sample
 * pattern as true in the degree preferences. It then takes the instrument's degree list, keeping
 * only entries marked to show, and inflates one label per degree plus a final indicator toggle.
 * The labels are sized from the screen dimensions, and the toggle is wired to
 * activity.indicatorFlag and the "indicator" option preference.
 */
package com.alnetec.loopmaker.activity.sequence.player

import android.content.Context
import android.graphics.Color
import android.util.SparseArray
import android.widget.LinearLayout
import android.widget.TextView

import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.Degree
import com.alnetec.sequencer.infor.DegreeInfor
import com.alnetec.sequencer.infor.PlayInfor

import java.util.TreeMap

class NoteName(context: Context) {
    private val activity: PlayerSequence = context as PlayerSequence
    private val degreeInfor: DegreeInfor = DegreeInfor(context)
    private val indiSign: String
    lateinit var degreeList: List<Degree>

    init {
        indiSign = "indiSign"

        activity.noteLayout = LinearLayout(activity)
        activity.noteLayout.orientation = LinearLayout.VERTICAL
        activity.findViewById<LinearLayout>(R.id.mainLayout).addView(activity.noteLayout)

        // An empty pattern writes no degree preferences.
        if (activity.samplePattern.size > 0) {
            changeDegreePreOption(activity.samplePattern)
        }

        when (activity.instrument) {
            "keyboard" -> {
                degreeList = degreeInfor.keyboardDegreeList().filter { it.show }
            }
            "bass" -> {
                degreeList = degreeInfor.bassDegreeList().filter { it.show }
            }
            "guitar" -> {
                degreeList = degreeInfor.guitarDegreeList().filter { it.show }
            }
        }

        buildNameTable()
        setSize()
        indicator()
    }

    /**
     * Matches against the instrument's full, unfiltered list. It only ever sets preferences to
     * true, so degrees already marked are never cleared by this step.
     */
    private fun changeDegreePreOption(pattern: TreeMap<BarChaser, SparseArray<PlayInfor>>) {
        lateinit var fullDegreeList: List<Degree>
        when (activity.instrument) {
            "guitar" -> {
                fullDegreeList = degreeInfor.guitarDegreeList()
            }
            "bass" -> {
                fullDegreeList = degreeInfor.bassDegreeList()
            }
            "keyboard" -> {
                fullDegreeList = degreeInfor.keyboardDegreeList()
            }
        }
        // Put in a set for faster search 'patternDegreeSet'
        val patternDegreeSet = HashSet<String>()
        // get all the degree (not repeated) in the sample to turn on the editor button
        for ((_, playInforArray) in pattern) {
            for (i in 0 until playInforArray.size()) {
                var degree = playInforArray.keyAt(i)
                val octave = playInforArray.valueAt(i).octave

                val newOctave: Int
                // Degrees below 1000 are normalised through generalizeDegreeOctave, which returns
                // the degree at index 0 and the octave at index 1. Values of 1000 and above skip
                // it and are matched at octave 2.
                if (degree < 1000) {
                    val degreeOctave = activity.generalizeDegreeOctave(degree, octave)
                    degree = degreeOctave[0]
                    newOctave = degreeOctave[1]
                } else {
                    newOctave = 2
                }
                // A match needs both degree and octave to be equal. Pattern entries with no match
                // in the list are ignored.
                val currentDegree = fullDegreeList.firstOrNull { it.degree == degree && it.octave == newOctave }
                if (currentDegree != null) {
                    patternDegreeSet.add(currentDegree.name)
                }
            }
        }
        // Looping over the list rather than the set keeps the writes limited to names the
        // instrument defines.
        for (degree in fullDegreeList) {
            if (patternDegreeSet.contains(degree.name)) {
                activity.prefsHandler.degreeEditor.putBoolean(degree.name, true)
            }
        }
        // One apply after the loop commits all the puts together.
        activity.prefsHandler.degreeEditor.apply()
    }

    /**
     * Labels follow degreeList order, and each keeps its Degree as its tag. The extra label tagged
     * indiSign is always added last; indicator() finds it by that tag.
     */
    private fun buildNameTable() {
        for (degree in degreeList) {
            val name = activity.layoutInflater.inflate(R.layout.slot_name_degree, activity.noteLayout, false) as TextView
            activity.noteLayout.addView(name)

            name.text = degree.sign
            name.tag = degree
        }

        run {
            val name = activity.layoutInflater.inflate(R.layout.slot_name_degree, activity.noteLayout, false) as TextView
            activity.noteLayout.addView(name)

            name.tag = indiSign
        }
    }

    /**
     * The column is two eighteenths of Gateway.WIDTH wide. Every label, including the indicator,
     * gets a ninth of the height that remains after removing a seventh. For example, with HEIGHT
     * 1400 each label is (1400 - 200) / 9 = 133 in integer division.
     */
    private fun setSize() {
        val width = Gateway.WIDTH / 18

        val height = (Gateway.HEIGHT - Gateway.HEIGHT / 7) / 9

        activity.noteLayout.layoutParams.width = width * 2

        for (x in 0 until activity.noteLayout.childCount) {
            val name = activity.noteLayout.getChildAt(x) as TextView

            name.layoutParams.height = height
        }

    }

    private fun indicator() {
        val indicatorButton = activity.noteLayout.findViewWithTag<TextView>(indiSign)
        // The label's initial text and colour mirror the current flag, matching what the click
        // handler sets.
        if (activity.indicatorFlag) {
            indicatorButton.text = "On"
            indicatorButton.setTextColor(activity.indiColor)
        } else {
            indicatorButton.text = "Off"
            indicatorButton.setTextColor(Color.WHITE)
        }
        // Each click flips the shared flag, updates the text and colour to match, and saves the
        // new value, so the state persists.
        indicatorButton.setOnClickListener { v ->
            val textView = v as TextView
            if (activity.indicatorFlag) {
                activity.indicatorFlag = false
                textView.text = "Off"
                textView.setTextColor(Color.WHITE)
            } else {
                activity.indicatorFlag = true
                textView.text = "On"
                textView.setTextColor(activity.indiColor)
            }
            activity.prefsHandler.optionEditor.putBoolean("indicator", activity.indicatorFlag)
            activity.prefsHandler.optionEditor.apply()
        }
    }
}
