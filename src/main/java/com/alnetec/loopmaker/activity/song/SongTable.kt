/*
 * Builds and runs the song editor's grid of chord slots for a SongActivity. setupChordTable
 * empties chordTable and lays out rows of slot_bar views for tableBar bars, at the resolution set
 * by masterView. It tags each slot's EditText with a BarChaser position, then writes section
 * names, chord texts and loop names from the activity's sectionList, chordList and loopList into
 * the slots found by those tags, and marks the repeat bar. Later lookups also find slots by
 * BarChaser tag equality, including indicatorRoll during playback and the focus listener that sets
 * focusedChaser. The buttons start LoopActivity or a sequence editor with startActivityForResult,
 * using the IntentCode ordinal as request code, and modiChaser records where a loop edit belongs.
 */
package com.alnetec.loopmaker.activity.song

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.loopmaker.activity.loop.LoopActivity
import com.alnetec.loopmaker.activity.sequence.drum.DrumSequence
import com.alnetec.loopmaker.activity.sequence.player.PlayerSequence
import com.alnetec.loopmaker.activity.song.drum.DrumSong
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.rhythm.Duration
import org.json.JSONException
import org.json.JSONObject
import java.util.TreeMap
import kotlin.math.ceil

/**
 * The context is cast to SongActivity, so any other context throws here. All view lookups run once
 * at construction, so the activity's layout holding these ids must already be set.
 */
open class SongTable (context: Context) {

    private val activity = context as SongActivity
    internal val chordTable = activity.findViewById<LinearLayout>(R.id.chordTable)
    internal val barTv = activity.findViewById<TextView>(R.id.barTv)
    internal val countTv = activity.findViewById<TextView>(R.id.countTv)
    private val styleBtn = activity.findViewById<Button>(R.id.styleBtn)
    private val sectionBtn = activity.findViewById<Button>(R.id.sectionBtn)
    private val loopBtn = activity.findViewById<Button>(R.id.loopBtn)
    private val modiLoopBtn = activity.findViewById<Button>(R.id.modiLoopBtn)
    internal val askJoinPop = activity.findViewById<LinearLayout>(R.id.askJoinPop)
    internal val joinStartBarEt = activity.findViewById<EditText>(R.id.joinStartBarEt)
    internal val joinEndBarEt = activity.findViewById<EditText>(R.id.joinEndBarEt)
    private val joinAndEditBtn = activity.findViewById<Button>(R.id.joinAndEditBtn)
    private val editOneLoopBtn = activity.findViewById<Button>(R.id.editOneLoopBtn)

    /**
     * Set only by the focus listener in setIndicator; as a lateinit, reading it before any slot
     * has gained focus throws.
     */
    lateinit var focusedSlot: EditText
    /**
     * Slots per row; setupChordTable reads it when building rows, so a new value shows only after
     * the next setup.
     */
    var columnCount = 4
    /**
     * Position counters that getAllEditText advances slot by slot while tagging; setupChordTable
     * resets them after each walk, so the next build starts again at 1:1:0.
     */
    private var tBar = 1
    private var tBeat = 1
    private var tTick = 0
    /**
     * Position of the slot that last gained focus; until then it holds activity.firstChaser, and
     * singleLoopEdit looks up loops from it.
     */
    var focusedChaser = activity.firstChaser
    /**
     * Set by the join edit to its start bar, or by singleLoopEdit to the key of the loop it found
     * (or to focusedChaser when none is earlier).
     */
    var modiChaser = activity.firstChaser
    private var repeatChaser = activity.firstChaser
    /**
     * Assigned by showRepeatBar only when a slot carries repeatChaser.
     */
    lateinit var repeatBarSlot: EditText
    /**
     * Slot highlighted by the last indicatorRoll, kept so the next roll can deselect it.
     */
    internal var preSlot: EditText? = null

    fun setupChordTable(){

        // Clearing first lets the table be rebuilt without keeping the old rows.
        chordTable.removeAllViews()
        // Rebuilds activity.playingList on every setup; the join edit in modifyLoop cuts its
        // pattern from this list.
        activity.makePlayingList()
        // An unknown masterView still gets one slot per bar here, but getAllEditText tags nothing
        // for it.
        val slotsPerBar = when(activity.masterView){
            "v_1" -> 1
            "v_4" -> 4
            "v_8" -> 8
            "v_16" -> 16
            else -> 1
        }
        var totalSlotCount = activity.tableBar * slotsPerBar
        // A table of zero or fewer bars still gets one slot.
        if(totalSlotCount < 1) totalSlotCount = 1

        // Rounds up so a partial last row still exists; for example 5 bars under v_4 give 20
        // slots, and with 4 columns that is 5 rows, while 3 bars under v_1 give 3 slots in 1 row.
        val rowCount = ceil(totalSlotCount.toDouble() / columnCount).toInt()

        for (rowIndex in 0 until rowCount){

            val row = activity.layoutInflater.inflate(R.layout.row_bar,chordTable,false) as LinearLayout
            row.weightSum = columnCount.toFloat()
            chordTable.addView(row)

            for (column in 0 until columnCount){
                // Adds a slot only while its running number is within totalSlotCount; with 3 slots
                // and 4 columns, the fourth cell of row 0 is left out.
                if(totalSlotCount >= (rowIndex*columnCount)+column+1){
                    row.addView(activity.layoutInflater.inflate(R.layout.slot_bar,row,false))
                }
            }
        }

        // Tagging has to finish before the attach steps below, because they find every slot by its
        // tag.
        getAllEditText(chordTable)//根据根view递归当前table里所有的格子。
        // Resetting after the walk prepares the counters for the next call; the first call relies
        // on the field initial values.
        tBar = 1
        tBeat = 1
        tTick = 0
        attachSections() //将所有section放到对应的chordSlot
        attachChords()   //merge chords per slot by the view resolution
        attachLoops()    //merge loop names per slot by the view resolution

        // Runs last, so its background replaces the plain indicator background that setIndicator
        // gave every slot.
        showRepeatBar()
    }


    //根据根view递归当前table里所有的格子。
    private fun getAllEditText(view: LinearLayout){

        val count = (view).childCount

        // Depth-first in child order, so tags increase along each row and then from row to row.
        for (i1 in 0 until count){

            val chordView = view.getChildAt(i1)

            // The LinearLayout test must come first; the section and loop marks are plain
            // TextViews and fall through both branches.
            if (chordView is LinearLayout){
                getAllEditText(chordView)
            }
            else if(chordView is EditText){
                // Gives each slot its own id, because the same slot layout is inflated many times.
                chordView.id = View.generateViewId()
                // Without a key listener, key input cannot change the slot, so its text comes only
                // from this class.
                chordView.keyListener = null
                when(activity.masterView){
                    "v_1" -> {
                        chordView.tag = BarChaser(tBar,tBeat,tTick)
                        setIndicator(chordView)
                        // One slot per bar; only bars 1, 5, 9 and so on show their number.
                        if(tBar % 4 == 1){
                            chordView.setText(tBar.toString())
                        }
                        tBar++
                    }
                    "v_4" -> {
                        chordView.tag = BarChaser(tBar,tBeat,tTick)
                        setIndicator(chordView)
                        // The beat counter always runs to 4, so a 3-beat song still gets four
                        // tagged slots per bar to match slotsPerBar, with the fourth one hidden.
                        if(activity.beatNum == 3 && tBeat > activity.beatNum){
                            chordView.visibility = View.GONE
                        }
                        if(tBeat == 1){
                            chordView.setText(tBar.toString())
                        }
                        tBeat++
                        if(tBeat > 4){
                            tBeat = 1
                            tBar++
                        }

                    }
                    "v_8" -> {
                        chordView.tag = BarChaser(tBar,tBeat,tTick)
                        setIndicator(chordView)
                        if(activity.beatNum == 3 && tBeat > activity.beatNum){
                            chordView.visibility = View.GONE
                        }
                        if(tBeat == 1 && tTick == 0){
                            chordView.setText(tBar.toString())
                        }
                        // Each slot moves the tick by one eighth; when the tick reaches
                        // Timing.RESOLUTION it wraps to the next beat, and after beat 4 to the
                        // next bar.
                        tTick += Duration.d_8
                        if(tTick >= Timing.RESOLUTION) {
                            tTick = 0
                            tBeat ++
                            if (tBeat > 4){
                                tBeat = 1
                                tBar++
                            }
                        }

                    }
                    "v_16" -> {
                        chordView.tag = BarChaser(tBar,tBeat,tTick)
                        setIndicator(chordView)
                        if(activity.beatNum == 3 && tBeat > activity.beatNum){
                            chordView.visibility = View.GONE
                        }
                        if(tBeat == 1 && tTick == 0){
                            chordView.setText(tBar.toString())
                        }
                        // Same stepping as v_8, with sixteenth-sized ticks.
                        tTick += Duration.d_16
                        if(tTick >= Timing.RESOLUTION) {
                            tTick = 0
                            tBeat ++
                            if (tBeat > 4){
                                tBeat = 1
                                tBar++
                            }
                        }

                    }
                }
            }
        }

    }

    private fun setIndicator(chordSlot: EditText){
        chordSlot.setBackgroundResource(R.drawable.indicator)
        // While focused, an empty slot shows its position as a hint; losing focus removes that
        // hint again.
        chordSlot.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus){

                focusedSlot = (v as EditText)
                focusedChaser = focusedSlot.tag as BarChaser
                // Checks only the exact slot position, so a chord later in the same bar or beat
                // does not count.
                if(activity.chordList[focusedChaser] == null){
                    focusedSlot.hint = "${focusedChaser.bar}:${focusedChaser.beat}"
                }
            }else{
                val chaser = v.tag as BarChaser
                if(activity.chordList[chaser] == null){
                    (v as EditText).hint = null
                }
            }


        }
    }

    private fun attachSections(){
        // Sections are matched by tag equality, so a section that is not on a slot position in the
        // current view, such as beat 2 under v_1, is skipped as well.
        for (map in activity.sectionList){

            val section = map.value
            // A section past the end of a shortened table has no slot and is not shown.
            val chordSlot = chordTable.findViewWithTag<EditText>(map.key) ?: continue
            // The name goes into the section mark beside the slot, not into the slot's own text.
            val sectionMark = getSectionSlot(chordSlot)
            sectionMark.text = section
        }
    }


    /**
     * Walks chordList in key order and collects chords that share a bar (v_1), a beat (v_4) or an
     * eighth (v_8) into one text. A group is written when the next group starts, and once more at
     * the last key. For example, chords at 1:1:0, 1:3:0 and 2:1:0 under v_1 give bar 1 the first
     * two chords and bar 2 the third.
     */
    fun attachChords(){
        var preChaser: BarChaser? = null
        var sum = StringBuilder()

        when(activity.masterView){
            "v_1" ->{
                for (map in activity.chordList) {

                    val chaser = map.key
                    // The first entry opens the first group.
                    if (preChaser == null) {
                        sum = getStringBuilder(StringBuilder(), chaser)
                        preChaser = chaser
                    } else {
                        if (preChaser.equalsBar(chaser)) {
                            sum = getStringBuilder(sum, chaser)
                        } else {
                            //sum是这小节里所有的和弦，显示出来
                            val chordSlot = chordTable.findViewWithTag<EditText>(BarChaser(preChaser.bar, 1, 0))
                            // A bar's chords are shown in the slot for beat 1, tick 0 of that bar.
                            chordSlot?.let {
                                it.setText(RhinoUtil.fromHtml(sum.toString().trim())) }

                            //chaser是这个小节里第一个和弦
                            sum = getStringBuilder(StringBuilder(), chaser)
                            preChaser = chaser
                        }
                    }

                    // The last group never meets a following chord, so it is written here.
                    if (map.key == activity.chordList.lastKey()) {
                        val chordSlot = chordTable.findViewWithTag<EditText>(BarChaser(preChaser.bar, 1, 0))
                            chordSlot?.let{ it.setText(RhinoUtil.fromHtml(sum.toString().trim())) }
                    }
                }
            }

            "v_4" ->{
                for (map in activity.chordList){

                    val chaser = map.key


                    if(preChaser == null){
                        sum = getStringBuilder(StringBuilder(),chaser)
                        preChaser = chaser
                    }else{
                        // Under v_4 a group is written to the slot at its beat with tick 0.
                        if(preChaser.equalsBeat(chaser)) {
                            sum = getStringBuilder(sum, chaser)
                        }
                        else{
                            val chordSlot = chordTable.findViewWithTag<EditText>(BarChaser(preChaser.bar, preChaser.beat, 0))
                            chordSlot?.let { chordSlot.setText(RhinoUtil.fromHtml(sum.toString().trim())) }
                            sum = getStringBuilder(StringBuilder(),chaser)
                            preChaser = chaser
                        }

                    }
                    if(map.key == activity.chordList.lastKey()){
                            val chordSlot = chordTable.findViewWithTag<EditText>(BarChaser(preChaser.bar,preChaser.beat, 0))
                            chordSlot?.let { it.setText(RhinoUtil.fromHtml(sum.toString().trim())) }
                    }
                }
            }
            "v_8" ->{
                for (map in activity.chordList){

                    val chaser = map.key
                    if(preChaser == null){
                        sum = getStringBuilder(StringBuilder(),chaser)
                        preChaser = chaser
                    }else{
                        if(preChaser.equals8th(chaser)) sum = getStringBuilder(sum,chaser)
                        else{
                            // Under v_8 the group goes to the exact position of its first chord.
                            val chordSlot = chordTable.findViewWithTag<EditText>(BarChaser(preChaser.bar, preChaser.beat, preChaser.tick))
                            chordSlot?.let { it.setText(RhinoUtil.fromHtml(sum.toString().trim())) }
                            sum = getStringBuilder(StringBuilder(),chaser)
                            preChaser = chaser
                        }

                    }
                    if(map.key == activity.chordList.lastKey()) {
                        val chordSlot =
                            chordTable.findViewWithTag<EditText>(BarChaser(preChaser.bar, preChaser.beat, preChaser.tick))
                        chordSlot?.let { it.setText(RhinoUtil.fromHtml(sum.toString().trim())) }
                    }
                }

            }
            "v_16" ->{
                for (map in activity.chordList){

                    val chaser = map.key
                    // Each chord gets a fresh builder and only its exact slot, so a position that
                    // does not tag a slot is not shown.
                    sum = getStringBuilder(StringBuilder(),chaser)
                    val chordSlot = chordTable.findViewWithTag<EditText>(chaser)
                    chordSlot?.let { it.setText(RhinoUtil.fromHtml(sum.toString().trim())) }
                }

            }
        }
    }


    /**
     * Appends the display text of the chord at find, followed by a space. If chordList has no
     * entry there, the builder comes back unchanged.
     */
    private fun getStringBuilder(chordSum: StringBuilder, find: BarChaser): StringBuilder {

        activity.chordList[find]?.let {
            val root = it.root
            val quality = it.quality
            val bass = it.bass
            val rhythm = it.rhythm
            val dynamic = it.dynamic
            chordSum.append(
                if (activity is PlayerSong){
                    activity.noteHandler.getStringForChord(root, quality, bass,rhythm, dynamic)
                }else {
                    activity.noteHandler.getRhythmTag(rhythm, dynamic)
                })
            chordSum.append(" ")
            return chordSum
        }?: return chordSum
    }


    /**
     * Same grouping as attachChords, but over loopList. Each name is read from the loop's JSON
     * string for the current instrument and written to the loop mark beside the slot.
     */
    private fun attachLoops(){
        var preChaser: BarChaser? = null
        var sum: StringBuilder? = null
        for (map in activity.loopList){

            val chaser = map.key
            val loopJStr = map.value
            if(preChaser == null){
                sum = StringBuilder()
                sum.append(activity.dataHandler.getNameFromLoopJStr(loopJStr, "loopName", activity.instrument))
                sum.append(" ")
                preChaser = chaser
            }else{
                // True means the loop falls into the same group as preChaser, so its name is
                // appended. An unknown view gives false, and the slot lookup below then yields
                // null, so nothing is shown.
                val isSegmentEnd = when(activity.masterView){
                    "v_1" -> preChaser.equalsBar(chaser)
                    "v_4" -> preChaser.equalsBeat(chaser)
                    "v_8" -> preChaser.equals8th(chaser)
                    "v_16" -> preChaser == chaser
                    else -> false
                }
                if (isSegmentEnd){
                    sum!!.append(activity.dataHandler.getNameFromLoopJStr(loopJStr, "loopName", activity.instrument))
                    sum.append(" ")
                }else {
                    // The slot is chosen the same way as for chords: the bar start under v_1, the
                    // beat start under v_4, and the first loop's exact position under v_8 and
                    // v_16.
                    val loopSlot = when(activity.masterView){
                        "v_1" ->{
                            chordTable.findViewWithTag<EditText>(BarChaser(preChaser.bar, 1, 0))
                        }
                        "v_4" ->{
                            chordTable.findViewWithTag<EditText>(BarChaser(preChaser.bar, preChaser.beat, 0))
                        }
                        "v_8" ->{
                            chordTable.findViewWithTag<EditText>(BarChaser(preChaser.bar, preChaser.beat, preChaser.tick))
                        }
                        "v_16" ->{
                            chordTable.findViewWithTag<EditText>(BarChaser(preChaser.bar, preChaser.beat, preChaser.tick))
                        }
                        else -> null
                    }

                    loopSlot?.let {
                        getLoopSlot(it).text = sum?.toString()?.trim()
                    }

                    // Starts the next group with the current loop.
                    sum = StringBuilder()
                    sum.append(activity.dataHandler.getNameFromLoopJStr(loopJStr, "loopName", activity.instrument))
                    sum.append(" ")
                    preChaser = chaser
                }
            }

            // Writes the final group, which no later loop would close.
            if(map.key == activity.loopList.lastKey()) {
                val loopSlot = when(activity.masterView){
                    "v_1" ->{
                        chordTable.findViewWithTag<EditText>(BarChaser(preChaser.bar, 1, 0))
                    }
                    "v_4" ->{
                        chordTable.findViewWithTag<EditText>(BarChaser(preChaser.bar, preChaser.beat, 0))
                    }
                    "v_8" ->{
                        chordTable.findViewWithTag<EditText>(BarChaser(preChaser.bar, preChaser.beat, preChaser.tick))
                    }
                    "v_16" ->{
                        chordTable.findViewWithTag<EditText>(BarChaser(preChaser.bar, preChaser.beat, preChaser.tick))
                    }
                    else -> null
                }

                loopSlot?.let {
                    getLoopSlot(it).text = sum?.toString()?.trim()
                }
            }
        }
    }



    fun getChordSlot(barChaser: BarChaser): EditText {
        // The caller must pass a position that tags a slot in the current view; otherwise the
        // non-null return throws.
        return chordTable.findViewWithTag(barChaser)
    }

    //Section mark view of a chord slot.
    fun getSectionSlot(chordSlot: EditText): TextView {
        // Relies on slot_bar putting the section mark first among the slot's siblings.
        return (chordSlot.parent as LinearLayout).getChildAt(0) as TextView
    }

    //Loop mark view of a chord slot.
    internal fun getLoopSlot(chordSlot: EditText): TextView {
        // Relies on slot_bar putting the loop mark at index 2, after the slot.
        return (chordSlot.parent as LinearLayout).getChildAt(2) as TextView
    }

    private fun showRepeatBar() {
        // v_4 marks the beat numbered beatNum of the repeat bar, which is the last visible beat
        // there. v_8 and v_16 use fixed ticks within that beat, and an unknown view keeps the
        // previous repeatChaser.
        when(activity.masterView ){
            "v_1" -> repeatChaser = BarChaser(activity.repeatBar,1,0)
            "v_4" -> repeatChaser = BarChaser(activity.repeatBar,activity.beatNum,0)
            "v_8" -> repeatChaser = BarChaser(activity.repeatBar,activity.beatNum,240)
            "v_16" -> repeatChaser = BarChaser(activity.repeatBar,activity.beatNum,360)
        }

        try {
            // If no slot carries that tag, the assignment to the non-null field throws and is
            // caught. The background then stays as it was and repeatBarSlot keeps its earlier
            // value.
            repeatBarSlot = chordTable.findViewWithTag(repeatChaser)
            repeatBarSlot.setBackgroundResource(R.drawable.indi_repeat)
        }catch (ex: Exception){
            ex.printStackTrace()
        }

    }

    fun indicatorRoll(barChaser: BarChaser){
        // The no-argument Handler posts to the calling thread's Looper, so the highlight changes
        // after Timing.indicatorDelayMillis() on that thread.
        Handler().postDelayed({        //Delay indicator rolling.
            activity.apply {
                val bar = barChaser.bar
                val beat = barChaser.beat
                val tick = barChaser.tick

                if(preSlot != null) {
                    // Deselects the slot lit by the previous roll.
                    preSlot?.isSelected = false
                }

                var slot: EditText? = null
                when(activity.masterView){
                    "v_1" -> slot = chordTable.findViewWithTag(BarChaser(bar,1,0))
                    "v_4" -> slot = chordTable.findViewWithTag(BarChaser(bar,beat,0))
                    "v_8" -> {
                        when {
                            // Ticks below 240 light the beat's first-half slot; ticks from 240 up
                            // to Timing.RESOLUTION light the tick-240 slot. Any other tick finds
                            // no slot.
                            tick < 240 -> slot = chordTable.findViewWithTag(BarChaser(bar,beat,0))
                            tick < Timing.RESOLUTION -> slot = chordTable.findViewWithTag(BarChaser(bar,beat,240))
                            else -> {}
                        }
                    }
                    "v_16" -> slot = chordTable.findViewWithTag(BarChaser(bar,beat,tick))
                }
                try {
                    slot?.isSelected = true //mark current slot
                    // When no slot matched, preSlot becomes null, so nothing stays highlighted.
                    preSlot = slot
                }
                catch (ex: Exception){
                    ex.printStackTrace()
                }


                // The bar label changes only on beat 1. Bars below 1 are shown one lower: bar 0
                // reads -1 and bar -1 reads -2.
                if (beat == 1){
                    barTv.text = if(bar < 1){
                        (bar - 1).toString()
                    }else{
                        bar.toString()
                    }
                }
                // The beat counter updates on every roll.
                countTv.text = beat.toString()

            }
        }, Timing.indicatorDelayMillis())
    }

    protected fun changeStyle() {

        // An empty style shows the plain style label.
        if(activity.style.isEmpty()){
            styleBtn.text = activity.resources.getString(R.string.style)
        }else{
            styleBtn.text = activity.style
        }
        styleBtn.setOnClickListener {
            val intentCode = IntentCode.APPLY_STYLE
            // Replaces the activity's own intent, so getIntent afterwards returns this one; the
            // request code is the IntentCode ordinal so the result can be matched to this action.
            activity.intent = Intent(this.activity, LoopActivity::class.java)
            activity.intent.action = intentCode.name
            activity.intent.putExtra("instrument", activity.instrument)
            activity.startActivityForResult(activity.intent, intentCode.ordinal)
        }
    }

    protected fun changeSection() {

        // Same launch as the style button, with the section action.
        sectionBtn.setOnClickListener {
            val intentCode = IntentCode.APPLT_SECTION
            activity.intent = Intent(this.activity, LoopActivity::class.java)
            activity.intent.action = intentCode.name
            activity.intent.putExtra("instrument", activity.instrument)
            activity.startActivityForResult(activity.intent, intentCode.ordinal)
        }
    }

    protected fun changeLoop() {

        // Same launch again, with the loop action.
        loopBtn.setOnClickListener {
            val intentCode = IntentCode.APPLY_LOOP
            activity.intent = Intent(this.activity, LoopActivity::class.java)
            activity.intent.action = intentCode.name
            activity.intent.putExtra("instrument", activity.instrument)
            activity.startActivityForResult(activity.intent, intentCode.ordinal)
        }
    }


    fun modifyLoop() {
        // Under this app name the button is hidden and none of the popup's listeners are
        // installed.
        if (Config.APP_NAME == "chord")
        {
            modiLoopBtn.visibility = View.GONE
        }
        else{
            modiLoopBtn.setOnClickListener {
                // Each click shows or hides the join popup.
                if(askJoinPop.visibility == View.GONE){
                    askJoinPop.visibility = View.VISIBLE
                }
                else{
                    askJoinPop.visibility = View.GONE
                }
            }

            joinAndEditBtn.setOnClickListener {
                // A field that is empty or not a number starts nothing.
                var startBar = joinStartBarEt.text.toString().toIntOrNull() ?: return@setOnClickListener
                var endBar = joinEndBarEt.text.toString().toIntOrNull() ?: return@setOnClickListener
                // Clamps both bars to 1..tableBar, then makes the start no later than the end;
                // with tableBar 8, inputs 10 and 3 become 8 and 3, and then 3 and 3.
                if (startBar < 1) startBar = 1
                else if(startBar > activity.tableBar) startBar = activity.tableBar
                if (endBar < 1) endBar = 1
                else if(endBar > activity.tableBar) endBar = activity.tableBar
                if(startBar > endBar) startBar = endBar

                val startChaser = BarChaser(startBar, 1, 0)
                // The loop that starts exactly at startBar gives the settings when there is one.
                // Otherwise the nearest earlier loop does; before the first loop there is none.
                // The edit comes back at startBar either way, where its pattern was cut from.
                var loop = activity.loopList[startChaser]
                if(loop == null) {
                    if(activity.loopList.size == 0) loop = null
                    else{
                        loop = activity.loopList[activity.loopList.lowerKey(startChaser) ?: startChaser]
                    }
                }
                // Set before the lookup, so it changes even when the warning below is shown.
                modiChaser = startChaser

                if(loop == null){
                    RhinoToast.rhinoToast(activity, RToast.WARNING,"Nothing Selected.")
                }
                else{
                    val loopJson = JSONObject(loop)
                    val loopInforsJson = loopJson.getJSONObject("loopInfors")
                    val loopInfors = activity.dataHandler.getLoopInfor(loopInforsJson)
                    // The joined loop is as long as the chosen range; bars 3 to 5 give 3.
                    loopInfors.sampleBar = endBar-startBar+1

                    val partOfPattern = activity.playingList.filter {
                        // Takes every playing entry whose bar is inside the range, at any beat or
                        // tick.
                        it.key.bar in startBar..endBar
                    }

                    val patternWithNewTableIdx = TreeMap<BarChaser,SparseArray<PlayInfor>>(activity.barComparator)
                    for(pattern in partOfPattern) {
                        // Rebases positions so startBar becomes bar 1; with startBar 3, an entry
                        // at 4:2:0 becomes 2:2:0.
                        val tableIdx = BarChaser(pattern.key.bar - startBar + 1, pattern.key.beat, pattern.key.tick)
                        // Entries without a pair or without its second value are left out of the
                        // pattern.
                        pattern.value?.second?.let { patternWithNewTableIdx[tableIdx] = it }
                    }

                    val newLoopInforsJson =
                        activity.dataHandler.putLoopinforToJson(loopInfors) //Convert loopInfors of this loop to json.
                    val patternJson = activity.dataHandler.patternMapToJson(patternWithNewTableIdx)
                    val newLoopJson = JSONObject()
                    // A failed put is only printed, and the loop is still sent with whatever was
                    // stored.
                    try {
                        newLoopJson.put("loopInfors", newLoopInforsJson)
                        newLoopJson.put("pattern", patternJson)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }


                    val loopStr = newLoopJson.toString()//loop資料をjstr形式で受け渡す
                    val intentCode = IntentCode.MODI_LOOP
                    // A player song opens the player sequence editor and a drum song opens the
                    // drum one.
                    if(activity is PlayerSong){
                        activity.intent = Intent(this.activity, PlayerSequence::class.java)
                    }else if(activity is DrumSong){
                        activity.intent = Intent(this.activity, DrumSequence::class.java)
                    }
                    activity.intent.putExtra("loop", loopStr)
                    activity.intent.action = intentCode.name
                    activity.startActivityForResult(activity.intent, intentCode.ordinal)
                    // Fields are cleared and the popup closed only after a launch; on the warning
                    // path, or when a field does not parse, both stay as they were.
                    joinStartBarEt.text = null
                    joinEndBarEt.text = null
                    askJoinPop.visibility = View.GONE
                }
            }

            editOneLoopBtn.setOnClickListener {
                // Edits the loop around the focused slot unchanged, without the range cut of the
                // join button.
                singleLoopEdit()
                askJoinPop.visibility = View.GONE
            }
        }
    }

    private fun singleLoopEdit(){
        // An exact key at the focused position wins; otherwise the nearest earlier loop is used.
        var loop = activity.loopList[focusedChaser]
        if(loop == null) {
            if(activity.loopList.size == 0) loop = null
            else{
                // Before the first loop lowerKey is null, so modiChaser falls back to
                // focusedChaser and the lookup finds nothing, which leads to the warning.
                modiChaser = activity.loopList.lowerKey(focusedChaser) ?: focusedChaser
                loop = activity.loopList[modiChaser]
            }
        }

        else modiChaser = focusedChaser
        if(loop != null){
            val intentCode = IntentCode.MODI_LOOP
            if(activity is PlayerSong){
                activity.intent = Intent(this.activity, PlayerSequence::class.java)
            }else if(activity is DrumSong){
                activity.intent = Intent(this.activity, DrumSequence::class.java)
            }
            // The stored loop string is passed as is, unlike the join path, which builds new JSON.
            activity.intent.putExtra("loop", loop)
            activity.intent.action = intentCode.name
            activity.startActivityForResult(activity.intent, intentCode.ordinal)
        }
        else{
            RhinoToast.rhinoToast(activity, RToast.WARNING,"Nothing Selected.")
        }
    }

}
