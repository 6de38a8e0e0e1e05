/*
 * Builds and runs the drum step-grid editor of a DrumSequence activity and keeps it in step with
 * activity.samplePattern, a TreeMap from bar position to a SparseArray of note number → PlayInfor.
 * The constructor inflates the drum layout and fills three tables: a name column, an input table
 * with one Button row per shown drum plus a "Beats" indicator row, and a hidden velocity/timing
 * editor. Every cell is tagged with a DrumSeqChaser, and the listeners find matching cells with
 * findViewWithTag before they read or write the pattern. Clicking a drum name enters a single-drum
 * editor, which sets seleName, seleKey and seleColor for the slider listeners; exitEditorMode
 * resets that shared state. indicatorRoll flashes the current step during playback.
 */
package com.alnetec.loopmaker.activity.sequence.drum

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Space
import android.widget.TextView

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBarWrapper
import com.alnetec.loopmaker.R
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.chaser.DrumSeqChaser
import com.alnetec.sequencer.infor.DrumInfor
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.midi.Timing

import java.util.HashSet
import java.util.TreeMap

/**
 * Draws nothing and ignores touches; it only owns and updates the child tables it finds in the
 * activity's layout.
 */
class DrumInput : View {

    private  val activity: DrumSequence
    /**
     * True while one drum row is open in the velocity/timing editor; slotListener and the name
     * click both branch on it.
     */
    internal var drumLinearEditor = false

    /**
     * Shared counters used by all three table builders; each builder resets them to bar 1, beat 1,
     * tick 0 before walking the grid.
     */
    private var tBar: Int = 0
    private var tBeat: Int = 0
    private var tTick: Int = 0  // 0-480

    private val updateViewRunnable: UpdateViewRunnable
    private var updateView: Boolean = false

    private var tableHeight: Float = 0.toFloat()
    private var tableWidth: Float = 0.toFloat()

    private lateinit var nameTable: LinearLayout
    lateinit var inputTable: LinearLayout
    lateinit var veloTable: LinearLayout
    private lateinit var timeEditor: LinearLayout
    private lateinit var timingBar: SeekBar
    private lateinit var drumInfor: DrumInfor

    private var basicTimeColor: Int = 0

    /**
     * Labels for the indicator toggle at the foot of the name column.
     */
    private var strOn = "On"
    private var strOff = "Off"

    /**
     * preTimeView holds the last highlighted timing cell so the next click can restore its plain
     * style; seleTimeView is the one whose value timingBar edits.
     */
    private var preTimeView: TextView? = null
    internal var seleTimeView: TextView? = null
    /**
     * seleKey and seleColor belong to the drum picked by a name click; they are 0 and null outside
     * editor mode.
     */
    var seleKey: Int = 0
    internal var seleColor: String? = null

    private lateinit var seleName: String
    private var tkey: Int = 0

    /**
     * Key values put into indicator and timing-cell tags so that a cell at the same bar/beat/tick
     * in another row gets a tag that is not equal, because findViewWithTag compares tags with
     * equals.
     */
    private val indicatorKey = 1
    private val editorKey = 2

    override fun onDraw(canvas: Canvas) {}

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = false

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measured size comes straight from tableWidth and tableHeight, truncated to whole pixels.
        setMeasuredDimension(tableWidth.toInt(), tableHeight.toInt())
    }

    constructor(context: Context) : super(context) {
        // The view's context must be a DrumSequence, or this cast throws.
        activity = this.context as DrumSequence
        updateViewRunnable = UpdateViewRunnable()
        basicTimeColor = Color.parseColor("#2196F3")

        val mainLayout = activity.findViewById<LinearLayout>(R.id.mainLayout)
        val layout_drum = activity.layoutInflater.inflate(R.layout.layout_main_drum, mainLayout, false) as LinearLayout

        // The drum layout must be attached before the lookups below, because nameTable, inputTable
        // and veloTable are found through the activity.
        activity.findViewById<LinearLayout>(R.id.mainLayout).addView(layout_drum)

        nameTable = activity.findViewById<LinearLayout>(R.id.nameTable)
        inputTable = activity.findViewById<LinearLayout>(R.id.inputTable)
        veloTable = activity.findViewById<LinearLayout>(R.id.veloTable)
        drumInfor = DrumInfor(context)

        // Drum visibility preferences are only reset from the pattern when it already holds notes;
        // an empty pattern keeps the stored settings.
        if (activity.samplePattern.size > 0) {
            changeDrumSet(activity.samplePattern)
        }

        setupDrumTable()
    }

    fun setupDrumTable() {
        // Leaves editor mode before the rebuild; on the first call drumLinearEditor is false, so
        // the lateinit fields it would read are not touched.
        exitEditorMode()
        buildNameTable()
        buildInputTable()
    }

    private fun buildNameTable() {
        var tv: TextView

        nameTable.removeAllViews()

        // Adds one label per shown drum, tagged with its name so the name click and exitEditorMode
        // can find this row and the matching input row.
        for (drum in drumInfor.drumKeyList()) {
            if (drum.show) {
                tv = activity.layoutInflater.inflate(R.layout.slot_name_drum, nameTable, false) as TextView
                nameTable.addView(tv)
                tv.text = drum.name
                tv.tag = drum.name
                tv.setTextColor(Color.parseColor(drum.color))
                tv.setOnClickListener(nameListener)
            }
        }

        // The last child is the indicator on/off toggle, so name-row counts elsewhere subtract
        // one.
        tv = activity.layoutInflater.inflate(R.layout.slot_name_drum, nameTable, false) as TextView
        nameTable.addView(tv)
        if (activity.indicatorFlag) {
            tv.text = strOn
            tv.setTextColor(Color.parseColor("#4CAF50"))
        } else {
            tv.text = strOff
            tv.setTextColor(Color.BLACK)
        }

        // Toggles activity.indicatorFlag and refreshes the label in place; the rest of the grid is
        // left as it is.
        tv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val tv = view as TextView
                if (activity.indicatorFlag) {
                    activity.indicatorFlag = false
                    tv.text = strOff
                    tv.setTextColor(Color.BLACK)
                } else {
                    activity.indicatorFlag = true
                    tv.text = strOn
                    tv.setTextColor(Color.parseColor("#4CAF50"))
                }
            }
        })
    }

    /**
     * Enters editor mode for the clicked drum, or leaves it if a drum is already open.
     */
    private val nameListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            var nameTv: TextView?
            var instLayout: LinearLayout?
            var seekBar: SeekBar?
            var timeView: TextView?

            if (drumLinearEditor) {
                exitEditorMode()
            } else {
                drumLinearEditor = true
                seleName = view.tag.toString()
                seleKey = drumInfor.nameToKey(seleName)
                seleColor = drumInfor.nameToColor(seleName)

                timeEditor.visibility = View.VISIBLE
                timingBar.progress = 50

                // Name rows and input rows are built from the same filtered drum list in the same
                // order, so child i of both tables is the same drum; minus one skips the toggle,
                // which keeps the "Beats" row visible.
                val nameCount = nameTable.childCount - 1
                for (i in 0 until nameCount) {
                    nameTable.getChildAt(i).visibility = View.GONE
                    inputTable.getChildAt(i).visibility = View.GONE
                }

                nameTv = nameTable.findViewWithTag(seleName)
                instLayout = inputTable.findViewWithTag(seleName)
                nameTv.visibility = View.VISIBLE
                instLayout.visibility = View.VISIBLE

                veloTable.visibility = View.VISIBLE

                val count = instLayout.childCount
                // For each Button of the picked row, loads the stored velocity and start into the
                // matching slider and timing cell, or clears the cell when there is no note.
                for (j in 0 until count) {
                    val slot = instLayout.getChildAt(j)
                    if (slot is Button) {
                        val tableTag = slot.tag as DrumSeqChaser
                        var velo = 0
                        var start = 0
                        // Velocity and start stay 0 when the cell has no note, which hides its
                        // timing cell below.
                        if (checkContain(tableTag)) {
                            val bar = DrumSeqChaser.tableToBar(tableTag)
                            val row = activity.samplePattern[bar]
                            if (row != null) {
                                velo = row.get(seleKey).velocity
                                start = row.get(seleKey).start
                            }
                        }

                        // The slider and timing cell are found through tags derived from the input
                        // cell's tag, so these conversions must produce the tags set in
                        // buildVeloEditor.
                        val veloTag = DrumSeqChaser.tableToVelo(tableTag)
                        seekBar = veloTable.findViewWithTag(veloTag)
                        seekBar.progress = velo
                        if (velo > 0) {
                            slot.text = velo.toString()
                        }

                        val timeTag = DrumSeqChaser.tableToTime(tableTag)
                        timeView = veloTable.findViewWithTag(timeTag)
                        if (velo == 0) {
                            hideTiming(timeView)
                        } else {
                            showTiming(timeView, start)
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds every drum row and the indicator row, then the velocity editor, which also needs
     * timeEditor and timingBar assigned.
     */
    fun buildInputTable() {
        var layout: LinearLayout
        var slot: Button
        var space: Space
        var key: DrumSeqChaser

        var tech = 0

        inputTable.removeAllViews()

        // Each shown drum gets a horizontal row of one Button per grid step, tagged with its
        // bar/beat/tick and the drum's note number.
        drumInfor.drumKeyList()
                .filter { it.show }
                .forEach {
                    layout = LinearLayout(context)
                    layout.orientation = LinearLayout.HORIZONTAL
                    layout.tag = it.name
                    inputTable.addView(layout)

                    tBar = 1
                    tBeat = 1
                    tTick = 0

                    // Step count is bars × beats × subdivision; with 2 bars, 4 beats and
                    // subdivision 4 that is 32 buttons.
                    val total = activity.sampleBar * activity.beatNum * activity.subdivision
                    for (i in 0 until total) {
                        slot = activity.layoutInflater.inflate(R.layout.slot_drum, layout, false) as Button
                        layout.addView(slot)
                        // A Space follows every subdivision-th step, so the cells of each beat
                        // group together; the indicator row and velocity editor insert the same
                        // gaps, so the columns line up.
                        if ((i + 1) % activity.subdivision == 0) {
                            space = activity.layoutInflater.inflate(R.layout.slot_space, layout, false) as Space
                            layout.addView(space)
                        }

                        key = DrumSeqChaser(tBar, tBeat, tTick, it.key)
                        slot.tag = key
                        slot.setBackgroundResource(R.drawable.slot_drum)
                        slot.setTextColor(Color.WHITE)

                        // Cells with a stored note take the drum colour, with an alpha scaled by
                        // velocity; notes with a tech value above 0 show "T".
                        if (checkContain(key)) {
                            val bar = DrumSeqChaser.tableToBar(key)
                            val row = activity.samplePattern[bar]
                            val velo = row?.get(it.key)?.velocity
                            if (velo != null) {
                                slot.background.setColorFilter(Color.parseColor(it.color), PorterDuff.Mode.DARKEN)
                                slot.alpha = calcuAlpha(velo)
                            }
                            tech = row?.get(it.key)?.tech ?: 0
                            if (tech > 0) {
                                slot.text = "T"
                            }
                        }
                        slot.setOnClickListener(slotListener)

                        // Advances by one grid step: with subdivision 4 each step adds a quarter
                        // of Timing.RESOLUTION, so four steps reach RESOLUTION, the tick wraps to
                        // 0 and the beat moves on, and after beatNum beats the bar moves on.
                        tTick += Timing.RESOLUTION / activity.subdivision
                        if (tTick >= Timing.RESOLUTION) {
                            tTick = 0
                            tBeat++
                            if (tBeat > activity.beatNum) {
                                tBeat = 1
                                tBar++
                            }
                        }
                    }
                }

        // indicator
        layout = LinearLayout(context)
        layout.orientation = LinearLayout.HORIZONTAL
        // indicatorRoll looks this row up by the "Beats" tag.
        layout.tag = "Beats"
        inputTable.addView(layout)

        tBar = 1
        tBeat = 1
        tTick = 0

        val total = activity.sampleBar * activity.beatNum * activity.subdivision
        for (i in 0 until total) {
            slot = activity.layoutInflater.inflate(R.layout.slot_drum, layout, false) as Button
            layout.addView(slot)
            if ((i + 1) % activity.subdivision == 0) {
                space = activity.layoutInflater.inflate(R.layout.slot_space, layout, false) as Space
                layout.addView(space)
            }

            slot.tag = DrumSeqChaser(tBar, tBeat, tTick, indicatorKey)
            // Bar starts show the bar number on their own background; other beat starts show the
            // beat number.
            if (tBeat == 1 && tTick == 0) {
                slot.setBackgroundResource(R.drawable.indi_drum_seq)
                slot.requestFocus()
                slot.text = tBar.toString()
            } else {
                slot.setBackgroundResource(R.drawable.indicator)
                if (tTick == 0) {
                    slot.text = tBeat.toString()
                } else if (tTick == 240) {
                    slot.text = "+"
                }
            }

            tTick += Timing.RESOLUTION / activity.subdivision
            if (tTick >= Timing.RESOLUTION) {
                tTick = 0
                tBeat++
                if (tBeat > activity.beatNum) {
                    tBeat = 1
                    tBar++
                }
            }
        }

        buildVeloEditor()
    }

    /**
     * Builds one column per grid step, each holding a timing cell (child 0) and a vertical
     * velocity slider (child 1), and hides the editor until a drum name is clicked.
     */
    private fun buildVeloEditor() {
        var layout: LinearLayout
        var tv: View
        var seekbarWrapper: VerticalSeekBarWrapper
        var seekBar: SeekBar
        var space: Space

        veloTable.removeAllViews()

        tBar = 1
        tBeat = 1
        tTick = 0
        val total = activity.sampleBar * activity.beatNum * activity.subdivision
        for (i in 0 until total) {
            layout = activity.layoutInflater.inflate(R.layout.editor_drum_linear, veloTable, false) as LinearLayout
            veloTable.addView(layout)
            if ((i + 1) % activity.subdivision == 0) {
                space = activity.layoutInflater.inflate(R.layout.slot_space, veloTable, false) as Space
                veloTable.addView(space)
            }

            tv = layout.getChildAt(0)
            if (tv is TextView) {
                tv.tag = DrumSeqChaser(tBar, tBeat, tTick, editorKey)
                // Clicking a timing cell restores the old selection's plain style, highlights this
                // cell and moves timingBar to its value plus 50.
                tv.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (preTimeView != null) {
                            preTimeView!!.setBackgroundResource(R.drawable.time)
                            preTimeView!!.setTextColor(Color.WHITE)
                            preTimeView!!.background.setColorFilter(basicTimeColor, PorterDuff.Mode.DARKEN)
                        }

                        seleTimeView = view as TextView
                        seleTimeView!!.setBackgroundResource(R.drawable.time_sele)
                        seleTimeView!!.setTextColor(Color.BLACK)
                        seleTimeView!!.background.clearColorFilter()

                        // The cell text is the start offset, so "-20" puts timingBar at 30.
                        val time = Integer.parseInt(seleTimeView!!.text.toString())
                        timingBar.progress = time + 50

                        preTimeView = seleTimeView
                    }
                })
            }
            val sub = layout.getChildAt(1)
            if (sub is VerticalSeekBarWrapper) {
                seekbarWrapper = sub
                seekBar = seekbarWrapper.getChildAt(0) as SeekBar
                // Slider tags carry tkey; veloListener turns them back into input-table tags with
                // editToTable and the picked drum's seleKey.
                seekBar.tag = DrumSeqChaser(tBar, tBeat, tTick, tkey)
                seekBar.progress = 0
                // Velocity runs from 0 to 127, matching the divisor in calcuAlpha.
                seekBar.max = 127
                seekBar.setPadding(20, 0, 20, 0)
                seekBar.setOnSeekBarChangeListener(veloListener)
            }

            tTick += Timing.RESOLUTION / activity.subdivision
            if (tTick >= Timing.RESOLUTION) {
                tTick = 0
                tBeat++
                if (tBeat > activity.beatNum) {
                    tBeat = 1
                    tBar++
                }
            }
        }

        // timeEditor and timingBar are assigned here, so they are only ready once buildInputTable
        // has run; the name click depends on this.
        timeEditor = activity.findViewById<LinearLayout>(R.id.time)
        timingBar = activity.findViewById<SeekBar>(R.id.timing)
        // Progress 50 stands for a start offset of 0; timeListener subtracts 50.
        timingBar.progress = 50
        timingBar.setBackgroundColor(Color.parseColor("#4DFFC107"))
        timingBar.setPadding(20, 0, 20, 0)
        timingBar.setOnSeekBarChangeListener(timeListener)

        timeEditor.visibility = View.GONE
        veloTable.visibility = View.GONE
    }

    /**
     * Shows slider moves on the picked drum's input button at once, and writes to samplePattern
     * only when the touch ends.
     */
    internal var veloListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        lateinit var editChaser: DrumSeqChaser
        lateinit var seleBtn: Button
        lateinit var tableChaser: DrumSeqChaser

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                // editChaser, tableChaser and seleBtn are set when a touch starts and on user
                // drags, and onStopTrackingTouch reads them afterwards.
                editChaser = seekBar.tag as DrumSeqChaser
                tableChaser = DrumSeqChaser.editToTable(editChaser, seleKey)
                seleBtn = inputTable.findViewWithTag(tableChaser)
                seleBtn.background.setColorFilter(Color.parseColor(seleColor!!), PorterDuff.Mode.DARKEN)
                seleBtn.alpha = calcuAlpha(progress)
                if (progress == 0)
                    seleBtn.text = ""
                else
                    seleBtn.text = progress.toString()
            }
        }

        // Finds the target button before any drag, so onStopTrackingTouch has it even when the
        // slider never moved.
        override fun onStartTrackingTouch(seekBar: SeekBar) {
            editChaser = seekBar.tag as DrumSeqChaser
            tableChaser = DrumSeqChaser.editToTable(editChaser, seleKey)
            seleBtn = inputTable.findViewWithTag(tableChaser)
        }

        // Velocity 0 deletes the note, dropping the bar entry once its row is empty so
        // checkContain reports false; any other value creates or updates the note.
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            val progress = seekBar.progress
            val bar = DrumSeqChaser.tableToBar(editChaser)
            var row = activity.samplePattern[bar]

            if (progress == 0) {
                // Nothing is stored for this bar, so only the button's look is reset.
                if (row == null) {
                    seleBtn.background.clearColorFilter()
                    seleBtn.alpha = 1f
                    return
                }
                row!!.remove(seleKey)
                if (row.size() == 0)
                    activity.samplePattern.remove(bar)
                else
                    activity.samplePattern.put(bar, row)

                seleBtn.background.clearColorFilter()
                seleBtn.alpha = 1f

                var timeTag = DrumSeqChaser.tableToTime(tableChaser)
                val timeView = veloTable.findViewWithTag<TextView>(timeTag)
                hideTiming(timeView)
            } else {
                // A new note gets the basic duration and a start of 0, and its timing cell shows
                // the note's start.
                if (row == null) {
                    // A new row for this bar holds just the picked drum's note, with velocity from
                    // the slider.
                    row = SparseArray()
                    row!!.put(seleKey, PlayInfor(progress, activity.basicDuraDrum, 0, 0, 0, 0))
                } else {
                    var play = row!!.get(seleKey)
                    if (play == null) {
                        play = PlayInfor(progress, activity.basicDuraDrum, 0, 0, 0, 0)
                    } else {
                        play.velocity = progress
                    }
                    row!!.put(seleKey, play)
                }
                activity.samplePattern.put(bar, row)

                val timeTag = DrumSeqChaser.tableToTime(tableChaser)
                val timeView = veloTable.findViewWithTag<TextView>(timeTag)
                // Shows the stored start, which is 0 for a note created here and is kept when only
                // the velocity changed.
                showTiming(timeView, row!!.get(seleKey).start)
            }
        }
    }

    /**
     * Clicking an input cell opens the note editor for an existing note or adds a note with the
     * activity's default velocity, duration and start.
     */
    private val slotListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            val tableTag = view.tag as DrumSeqChaser
            val bar = DrumSeqChaser.tableToBar(tableTag)
            val key = tableTag.key
            var row = activity.samplePattern[bar]
            if (row == null)
                // A new row is only stored in the pattern in the add branch below.
                row = SparseArray()

            if (checkContain(tableTag)) {
                val play = row.get(key)
                // The activity's note editor receives bar, note number and PlayInfor for the
                // clicked cell.
                activity.seleNote = arrayOf(bar, key, play)

                activity.drumEdit.seleButton = (view as Button)
                activity.drumEdit.openEditor()
            } else {
                row.put(key, PlayInfor(activity.basicVelo, activity.basicDuraDrum, activity.basicStart, 0, 0, 0))
                activity.samplePattern.put(bar, row)

                view.background.setColorFilter(Color.parseColor(drumInfor.keyToColor(key)), PorterDuff.Mode.DARKEN)
                view.alpha = calcuAlpha(activity.basicVelo)

                // In editor mode the new note also sets its slider, velocity label and timing
                // cell, so the editor matches the grid.
                if (drumLinearEditor) {
                    (view as Button).text = activity.basicVelo.toString()

                    val veloTag = DrumSeqChaser.tableToVelo(tableTag)
                    val seekBar = veloTable.findViewWithTag<SeekBar>(veloTag)
                    seekBar?.progress = activity.basicVelo

                    val timeTag = DrumSeqChaser.tableToTime(tableTag)
                    val timeView = veloTable.findViewWithTag<TextView>(timeTag)
                    showTiming(timeView, activity.basicStart)
                }
            }
        }
    }

    /**
     * Shows timingBar's offset in the selected timing cell as it moves, and stores it as the
     * picked drum's note start when the touch ends.
     */
    private val timeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Offset is progress minus 50: progress 65 shows 15.
            seleTimeView?.setText((progress - 50).toString())
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            val seleTime = seekBar.progress - 50
            if (seleTimeView != null) {
                val timeTableTag = seleTimeView!!.tag as DrumSeqChaser
                val bar = DrumSeqChaser.tableToBar(timeTableTag)
                var row = activity.samplePattern[bar]
                if (row == null)
                    row = SparseArray()

                var play = row.get(seleKey)
                play.start = seleTime
                row.put(seleKey, play)

                activity.samplePattern.put(bar, row)
            }
        }
    }

    /**
     * Writes the value, and restyles and enables the cell unless it is the selected one, so the
     * selected cell keeps its highlight.
     */
    internal fun showTiming(timeView: TextView, time: Int) {
        timeView.text = time.toString()
        if (timeView != seleTimeView) {
            timeView.setBackgroundResource(R.drawable.time)
            timeView.setTextColor(Color.WHITE)
            timeView.background.setColorFilter(basicTimeColor, PorterDuff.Mode.DARKEN)
            timeView.isClickable = true
        }
    }

    /**
     * Hiding the selected cell clears the selection and forgets its highlight.
     */
    internal fun hideTiming(timeView: TextView) {
        if (timeView == seleTimeView) {
            preTimeView = null
            seleTimeView = null
        }
        // Clearing the background and clickability makes an empty step inert until a note is
        // added.
        timeView.text = ""
        timeView.setBackgroundResource(0)
        timeView.isClickable = false
    }

    /**
     * Shows every drum row again, rewrites the picked drum's buttons and resets the selection
     * state.
     */
    internal fun exitEditorMode() {
        if (drumLinearEditor) {
            drumLinearEditor = false

            var rowView: View
            var columnChaser: DrumSeqChaser

            val childCount = nameTable.childCount
            val nameCount = childCount - 1
            for (num in 0 until nameCount) {
                rowView = nameTable.getChildAt(num)
                rowView.visibility = View.VISIBLE

                rowView = inputTable.getChildAt(num)
                rowView.visibility = View.VISIBLE
            }

            // Only cells that hold a note are rewritten: they get "T" for a tech note and
            // otherwise lose the velocity number the editor wrote.
            val instLayout = inputTable.findViewWithTag<LinearLayout>(seleName)
            val count = instLayout.childCount
            for (i in 0 until count) {
                val slot = instLayout.getChildAt(i)
                if (slot is Button) {
                    columnChaser = slot.tag as DrumSeqChaser
                    val key = columnChaser.key
                    if (checkContain(columnChaser)) {
                        val bar = DrumSeqChaser.tableToBar(columnChaser)
                        val row = activity.samplePattern[bar]

                        val tech = row?.get(key)?.tech ?: 0
                        if (tech > 0)
                            slot.text = "T"
                        else
                            slot.text = ""
                    }
                }
            }

            veloTable.visibility = View.GONE
            timeEditor.visibility = View.GONE

            preTimeView = null
            seleTimeView = null
            seleName = ""
            seleKey = 0
            seleColor = null

        }
    }

    /**
     * Flashes the "Beats" cell for the current playback position, and dims then restores each note
     * cell at the same position, on a delay.
     */
    fun indicatorRoll(barChaser: BarChaser) {
        val indiChaser = DrumSeqChaser(barChaser.bar, barChaser.beat, barChaser.tick, indicatorKey)
        val beatCol = inputTable.findViewWithTag<LinearLayout>("Beats")
        // Returns when the position falls on no grid step, since no indicator cell has an equal
        // tag.
        val currentSlot = beatCol.findViewWithTag<Button>(indiChaser) ?: return

        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one; the highlight goes on after the indicator delay and off one mini-cycle later.
        Handler().postDelayed({ currentSlot.isSelected = true }, Timing.indicatorDelayMillis())
        Handler().postDelayed({ currentSlot.isSelected = false }, Timing.indicatorDelayMillis() + Timing.timePerMiniCycleMillis())

        // The pattern is read with the BarChaser itself as the key.
        val row = activity.samplePattern[barChaser] ?: return

        for (i in 0 until row.size()) {
            val noteNumber = row.keyAt(i)
            val keyChaser = DrumSeqChaser(barChaser.bar, barChaser.beat, barChaser.tick, noteNumber)
            val sampleSlot = inputTable.findViewWithTag<Button>(keyChaser)
            // Skips notes whose drum row is not shown.
            if (sampleSlot == null) continue

            val velo = row.get(noteNumber).velocity

            Handler().postDelayed({ sampleSlot.alpha = 0.1f }, Timing.indicatorDelayMillis())
            Handler().postDelayed({ sampleSlot.alpha = calcuAlpha(velo) }, Timing.indicatorDelayMillis() + Timing.timePerMiniCycleMillis())
        }
    }

    /**
     * True only when the pattern has a row for the cell's bar and that row holds the cell's note
     * number.
     */
    private fun checkContain(tableChaser: DrumSeqChaser): Boolean {
        val key = tableChaser.key
        val bar = DrumSeqChaser.tableToBar(tableChaser)
        val row = activity.samplePattern[bar]
        return if (row != null) {
            !(!activity.samplePattern.containsKey(bar) || row.get(key) == null)
        } else {
            false
        }

    }

    /**
     * Maps velocity 0..127 to alpha 0..1: 127 gives 1.0 and 64 about 0.50.
     */
    internal fun calcuAlpha(velocity: Int): Float {
        return (velocity.toDouble() / 127.0).toFloat()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Starts redrawing every 100 ms while attached; the detach handler clears the flag so the
        // loop stops after its next run.
        updateView = true
        postDelayed(updateViewRunnable, 100)
    }

    override fun onDetachedFromWindow() {
        updateView = false
        super.onDetachedFromWindow()
    }

    private inner class UpdateViewRunnable : Runnable {
        override fun run() {
            invalidate()
            if (updateView)
                postDelayed(this, 100)
        }
    }

    /**
     * Rewrites the Boolean entries of the drum settings so that only drums whose note numbers
     * appear in the pattern are true.
     */
    private fun changeDrumSet(pattern: TreeMap<BarChaser, SparseArray<PlayInfor>>) {
        val uniqueSet = HashSet<Int>()
        // Collects each distinct note number once across all bars.
        for ((_, noteNumbers) in pattern) {
            val count = noteNumbers.size()
            for (j in 0 until count) {
                uniqueSet.add(noteNumbers.keyAt(j))
            }
        }

        // Sets every Boolean entry to false and applies that first; the names found in the pattern
        // are then set true.
        for ((key, value) in activity.prefsHandler.drumSetting.all) {
            if (value is Boolean) {
                activity.prefsHandler.drumEditor.putBoolean(key, false)
            }
        }
        activity.prefsHandler.drumEditor.apply()

        for (noteNumber in uniqueSet) {
            val name = drumInfor.keyToName(noteNumber)
            activity.prefsHandler.drumEditor.putBoolean(name, true)
        }
        activity.prefsHandler.drumEditor.apply()
    }

    /**
     * Sets true the setting for each drum name used in the pattern and leaves all other entries
     * unchanged.
     */
    fun changeDrumFromSetting(pattern: TreeMap<BarChaser, SparseArray<PlayInfor>>) {
        val uniqueSet = HashSet<Int>()
        for ((_, noteNumbers) in pattern) {
            val count = noteNumbers.size()
            for (j in 0 until count) {
                uniqueSet.add(noteNumbers.keyAt(j))
            }
        }

        val currentSet = HashSet<Int>()
        for ((_, noteNumbers) in pattern) {
            val count = noteNumbers.size()
            for (j in 0 until count) {
                currentSet.add(noteNumbers.keyAt(j))
            }
        }

        for (key in uniqueSet) {
            val name = drumInfor.keyToName(key)
            activity.prefsHandler.drumEditor.putBoolean(name, true)
        }
        activity.prefsHandler.drumEditor.apply()
    }
}
