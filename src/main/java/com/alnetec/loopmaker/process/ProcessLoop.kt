/*
 * Drives real-time playback and MIDI export by stepping a bar/beat/tick position forward one
 * Timing.MIN_CYCLE_TICK slice at a time. loopSound is the single step: it sets the tick length
 * from the tempo, plays the metronome and the notes for the current slice according to
 * corePlay.factoryLine, posts a position indicator to the UI handler, then advances and wraps the
 * position and applies any loop settings that start there. Live play runs each step on the
 * executor and reschedules the next one, correcting for lateness; export runs every step in a
 * plain loop and then writes the file. Chord rhythm shifts (delayed or syncopated chords) are
 * carried between steps in the rhythm* fields and recomputed by findNextChord.
 */
package com.alnetec.loopmaker.process

import android.content.Context
import android.os.Handler
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.activity.Rhino
import com.alnetec.loopmaker.activity.sequence.drum.DrumSequence
import com.alnetec.loopmaker.activity.sequence.player.PlayerSequence
import com.alnetec.loopmaker.activity.song.SongActivity
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.rhino.Channel
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.midi.Type
import com.alnetec.sequencer.midi.instrument.FactoryLine
import com.alnetec.sequencer.midi.secondary.Metronome
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ProcessLoop(context: Context) {

    // Each step schedules the next one, so one thread runs the whole loop; it ends a second after
    // playback stops and a new one starts with the next play.
    var loopExecutor = ScheduledThreadPoolExecutor(1).apply { setKeepAliveTime(1, TimeUnit.SECONDS); allowCoreThreadTimeOut(true) }
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds this
     * object; indicator updates and the stop request run there rather than on the loop thread.
     */
    var viewHandler = Handler()

    /**
     * The cast throws at construction if the context is not a Rhino, so every later use of
     * activity may assume it.
     */
    private var activity = context as Rhino
    private lateinit var corePlay: CorePlay

    /**
     * Microsecond clock value at play start; each step compares the clock against it to measure
     * how late it runs.
     */
    private var playerStartTime = 0L
    /**
     * Pre-count bars still to finish; -1 means no pre-count tracking, which is the value outside
     * SongActivity.
     */
    private var tempPreCount = -1
    /**
     * Song bar that replaces bar 1 once the pre-count is over.
     */
    private var seqStartBar = 1

    private val metronome = Metronome()

    /**
     * Sentinel meaning "no position"; the rhythm fields are compared against it to tell whether
     * they hold anything.
     */
    private var dummyChaser = BarChaser(0, 0, 0)
    /**
     * Shifted position at which the pending rhythm chord is to sound.
     */
    private var rhythmChaser = dummyChaser
    /**
     * Position in chordList of the pending rhythm chord, whose normal playing is skipped.
     */
    private var rhythmChordChaser = dummyChaser
    /**
     * Chord position already played early by a syncopation; the step that reaches it is skipped
     * once.
     */
    private var syncoSkipChaser = dummyChaser

    /**
     * Full tick at which the pending syncopated chord sounds, or -1 when there is none.
     */
    var nextSyncoTick = -1L
    private var rhythmType = ""

    /**
     * Step state passed from one loopSound call to the next: position chaser, full tick, sequence
     * time in microseconds, and lateness in microseconds.
     */
    lateinit var loopResult: Array<Any>
    private var repeatAtEnd = true


    /**
     * Clears the start time and the rhythm-chord state carried between steps; the pre-count
     * counter and start bar are left alone.
     */
    fun resetInfors() {
        playerStartTime = 0L
        rhythmChaser = dummyChaser
        rhythmChordChaser = dummyChaser
        syncoSkipChaser = dummyChaser
        nextSyncoTick = -1L
        rhythmType = ""
    }

    fun playLoop() {

        Sequencer.FLUID_SYNTH.changeFont(activity.instrument, activity.instChannel, activity.soundFont)

        // A fresh CorePlay per play, so its factoryLine matches the activity as it is now.
        corePlay = CorePlay(activity)

        // Must run before getFirstBar, because for songs it reloads fromTop from the preferences,
        // which getFirstBar then reads.
        if (activity is SongActivity) {
            getFirstLoop()
        }

        seqStartBar = getFirstBar()

        tempPreCount = -1

        val firstBar: Int

        if (activity is SongActivity) {
            // Pre-count bars are numbered up to 0; e.g. preCount 2 gives firstBar -1, so bars -1
            // and 0 count in before bar 1.
            firstBar = (activity as SongActivity).preCount * -1 + 1
            tempPreCount = (activity as SongActivity).preCount
        } else {
            firstBar = 1
        }

        val curChaser = BarChaser(firstBar, 1, 0)
        playerStartTime = Timing.systemMicroTime()
        // The event sequencer gets the same start time, so event times and the lateness
        // measurement share one origin.
        Sequencer.EVENT.setStartTime(playerStartTime)

        loopResult = arrayOf(curChaser, 0L, 0L, 0L)

        // Export runs every step synchronously on the calling thread and never touches the
        // executor; the flag and isRunning are cleared afterwards.
        if (Sequencer.EVENT.EXPORT) {
            midiProcess(curChaser)
            Sequencer.EVENT.EXPORT = false
            activity.isRunning = false

        } else {
            loopExecutor.schedule(soundLoop, 0L, TimeUnit.MICROSECONDS)
        }

    }

    private val soundLoop: Runnable = object : Runnable {

        override fun run() {

            // loopResult is replaced on each step; only the loop thread writes it during live
            // play.
            loopResult = loopSound(loopResult)

            if (activity.isRunning) {
                val lateness = loopResult[3] as Long
                // The delay is shortened by how late this step ran, e.g. a 10000 µs cycle with
                // 1500 µs lateness schedules the next step in 8500 µs; a negative delay makes the
                // executor run it at once.
                loopExecutor.schedule(this, Timing.timePerMiniCycleMicros() - lateness, TimeUnit.MICROSECONDS)
            }

        }
    }


    /**
     * One step. Returns the next state with the same layout as loopResult; the input array may
     * have only three entries, since just the first three are read.
     */
    private fun loopSound(loopResult: Array<Any>): Array<Any> {
        var curChaser = loopResult[0] as BarChaser
        val curFullTick = loopResult[1] as Long
        var curSeqTime = loopResult[2] as Long

        var bar = curChaser.bar
        var beat = curChaser.beat
        var tick = curChaser.tick

        // pre-count has playing done
        if (activity is SongActivity && tempPreCount == 0 && bar == 1) {
            // tempPreCount reaches 0 exactly as the last pre-count bar wraps into bar 1, so the
            // first song bar is swapped for the chosen start bar. With no pre-count this happens
            // on the very first step, and once the chaser holds seqStartBar the test stops
            // matching.
            bar = seqStartBar
            curChaser = BarChaser(bar, beat, tick)
        }

        // Microseconds per tick from the tempo, recomputed each step so tempo changes apply at
        // once; e.g. 120 bpm with a resolution of 480 gives 60000000 / 120 / 480 = 1041 (integer
        // division).
        Timing.TIME_PER_TICK = (60000000L / activity.bpm!! / Timing.RESOLUTION)
        // Events for this slice are given the slice's sequence time plus 500,000 microseconds.
        val doAfter = curSeqTime + 500000

        // How far the wall clock is behind this step's sequence time; an early step counts as 0,
        // so the next delay is never lengthened.
        val timeResult = Timing.systemMicroTime() - playerStartTime - curSeqTime
        val lateness = if (timeResult < 0) 0L else timeResult

        // metronome
        if (bar < 1) {    // pre-count
            metronome.metronomeRoll(beat, tick, curFullTick, doAfter)
        } else if (activity.instChannel != Channel.drum && activity.instChannel != Channel.all) { // no instChannel 9 and 15 (drum)
            metronome.metronomeRoll(beat, tick, curFullTick, doAfter)
        }

        when (corePlay.factoryLine) {

            FactoryLine.PLAY_SAMPLE -> {
                corePlay.applyCorePlay(
                    activity.instChannel, curChaser, activity.subdivision!!,
                    activity.swing!!, activity.human!!, activity.sampleChord, "",
                    activity.voicing!!, activity.topNote!!, curFullTick, doAfter
                )
            }

            FactoryLine.PLAY_SONG -> {
                // rhythmPlay returns true when it has handled this slice itself, so the normal
                // chord playing is skipped.
                if (!rhythmPlay(curChaser, curFullTick, doAfter)) {
                    corePlay.applyCorePlay(
                        activity.instChannel, curChaser, activity.subdivision!!, activity.swing!!,
                        activity.human!!, activity.sampleChord, "", activity.voicing!!,
                        activity.topNote!!, curFullTick, doAfter
                    )
                    // At a chord position the bass/chord sub-part also plays, and the next chord
                    // is looked up to prepare any rhythm shift.
                    if ((activity as SongActivity).chordList.containsKey(curChaser)) {
                        (activity as PlayerSong).subPlay.subChordPlay(curChaser, "", curFullTick, doAfter)
                        (findNextChord(curChaser, curFullTick))
                    }
                }
            }

            FactoryLine.DRUM_SONG -> {
                if (!rhythmPlay(curChaser, curFullTick, doAfter)) {
                    // Drum songs always play on the drum channel, with voicing and top note passed
                    // as 0.
                    corePlay.applyCorePlay(
                        Channel.drum, curChaser, activity.subdivision!!, activity.swing!!,
                        activity.human!!, activity.sampleChord, "", 0, 0, curFullTick, doAfter
                    )
                    if ((activity as SongActivity).chordList.containsKey(curChaser)) {
                        findNextChord(curChaser, curFullTick)
                    }
                }
            }

            FactoryLine.JAM_TRACK_SAMPLE -> {
                corePlay.applyJamTrackPlay(curChaser, curFullTick, doAfter)
            }

            FactoryLine.JAM_TRACK_SONG -> {
                if (!rhythmPlay(curChaser, curFullTick, doAfter)) {
                    corePlay.applyTrackPlay(curChaser, curFullTick, doAfter)
                    if ((activity as SongActivity).chordList.containsKey(curChaser)) {
                        findNextChord(curChaser, curFullTick)
                    }
                }
            }

            else -> {
                //do nothing
            }
        }

        // Export writes no UI updates; only slices picked by createIndicator post a runnable.
        if (!Sequencer.EVENT.EXPORT) {
            val runnable = createIndicator(curChaser)
            if (runnable != null) {
                viewHandler.post(runnable)
            }
        }
        // Advances by one slice; a beat carry resets tick to 0, and a bar carry happens when beat
        // passes beatNum.
        var nextFullTick = curFullTick + Timing.MIN_CYCLE_TICK
        curSeqTime += Timing.timePerMiniCycleMicros()
        tick += Timing.MIN_CYCLE_TICK

        if (tick >= Timing.RESOLUTION) {
            tick = 0
            beat += 1
            if (beat > activity.beatNum!!) {
                beat = 1

                bar += 1
                if (activity is SongActivity) {
                    // Each bar change counts a pre-count bar down until the counter reaches -1,
                    // after which it stays there.
                    if (tempPreCount >= 0) {
                        tempPreCount -= 1
                    }

                    if (bar > activity.repeatBar) {

                        // The preference is read each time the song end is passed, so changing it
                        // during play takes effect on the next pass.
                        repeatAtEnd = activity.prefsHandler.optionSetting
                            .getBoolean("repeatAtEnd", true)
                        if (!repeatAtEnd) {
                            val timingRunnable = object : Runnable {
                                override  fun run() {
                                    activity.stopTable()
                                }
                            }
                            viewHandler.postDelayed(timingRunnable, Timing.indicatorDelayMillis())
                            // Returns without wrapping, and the loop is not scheduled again while
                            // the stop is posted.
                            activity.isRunning = false
                            // The returned chaser is the bar-end position, not the advanced one.
                            return arrayOf(curChaser, nextFullTick, curSeqTime, lateness)
                        }
                        bar = 1
                    }
                } else if (bar > activity.sampleBar) {
                    bar = 1
                }
            }
        }

        curChaser = BarChaser(bar, beat, tick)
        // Loop settings that begin at a bar start are applied now, before the step that plays that
        // bar runs.
        if (activity is SongActivity && beat == 1 && tick == 0) {
            if ((activity as SongActivity).loopList.containsKey(curChaser)) {
                val loopJStr = (activity as SongActivity).loopList[curChaser]
                if (loopJStr != null) {
                    getInforsFromLoop(loopJStr, nextFullTick)
                }
            }
        }
        return arrayOf(curChaser, nextFullTick, curSeqTime, lateness)
    }


    /**
     * Decides whether the current slice belongs to a rhythm-shifted chord. A syncopated chord
     * sounds at rhythmChaser before its own position, which is then skipped through
     * syncoSkipChaser. A delayed chord's own position is skipped first and the chord sounds later
     * at rhythmChaser. Each time the chord sounds, findNextChord prepares the next one.
     */
    private fun rhythmPlay(curChaser: BarChaser, fullTick: Long, seqTime: Long): Boolean {

        val activity = activity as SongActivity

        // Reaching the position of a chord already played early: clear the marker and play nothing
        // here.
        if (curChaser == syncoSkipChaser) {
            syncoSkipChaser = dummyChaser
            return true
        }

        if (rhythmChordChaser == dummyChaser) {
            return false

        } else if (curChaser == rhythmChordChaser) { // play only track, one time
            return true

        } else if (curChaser == rhythmChaser) {
            // For syncopation the chord's own position, still ahead, must be skipped when it
            // comes.
            if (rhythmType.contains("syn")) {
                syncoSkipChaser = rhythmChordChaser
                nextSyncoTick = -1
            }
            // Plays the stored chord's contents, not whatever is at the current position, with the
            // rhythm type passed on.
            corePlay.applyCorePlay(
                activity.instChannel, rhythmChordChaser, activity.subdivision!!, activity.swing!!,
                activity.human!!, "", rhythmType, activity.voicing!!, activity.topNote!!,
                fullTick, seqTime
            )

            if (corePlay.factoryLine == FactoryLine.PLAY_SONG) {
                (activity as PlayerSong).subPlay.subChordPlay(rhythmChordChaser, rhythmType, fullTick, seqTime)
            }

            // Replaces rhythmChordChaser and rhythmChaser, so the positions just matched no longer
            // apply.
            findNextChord(curChaser, fullTick)

            return true
        } else {
            return false
        }
    }


    /**
     * Finds the chord after curChaser in the sorted chordList, wrapping to the first chord past
     * the end or past repeatBar, and skipping the one already played early. If that chord has a
     * rhythm, it stores the chord position and computes the shifted position where it should
     * sound. Otherwise it clears the pending rhythm.
     */
    private fun findNextChord(curChaser: BarChaser, curFullTick: Long) {

        val activity = activity as SongActivity

        if (activity.chordList.isEmpty()) {
            return
        }

        var nextChaser = activity.chordList.higherKey(curChaser)

        if (nextChaser == null) {
            nextChaser = activity.chordList.firstKey()
        }

        if (nextChaser == null) {
            return
        }

        // That chord has already sounded early, so the search moves one chord further.
        if (nextChaser == syncoSkipChaser) {
            nextChaser = activity.chordList.higherKey(syncoSkipChaser)
            if (nextChaser == null) {
                nextChaser = activity.chordList.firstKey()
            }
        }

        if (nextChaser == null) {
            return
        }

        if (nextChaser.bar > activity.repeatBar) {
            nextChaser = activity.chordList.firstKey()
        }

        val nextChord = activity.chordList[nextChaser]

        if (nextChord == null) {
            return
        }

        if (nextChord.rhythm.isNotEmpty()) {
            rhythmChordChaser = nextChaser

            val bar = nextChaser.bar
            val beat = nextChaser.beat
            var tick = nextChaser.tick
            rhythmChaser = BarChaser(bar, beat, tick)

            val isStraight = RhinoUtil.isStraight(activity.subdivision!!)

            // Shifts are in ticks and depend on whether the subdivision is straight. An unknown
            // rhythm value leaves the tick unshifted.
            when (nextChord.rhythm) {
                "del8" -> {
                    rhythmType = "del8"
                    tick += (if (!isStraight) 320 else 240)
                }

                "syn8" -> {
                    rhythmType = "syn8"
                    tick -= (if (!isStraight) 160 else 240)
                }

                "del16" -> {
                    rhythmType = "del16"
                    tick += (if (!isStraight) 160 else 120)
                }

                "syn16" -> {
                    rhythmType = "syn16"
                    tick -= (if (!isStraight) 80 else 120)
                }
            }

            // A negative tick borrows from the previous beat and, if needed, from the last beat of
            // the previous bar.
            if (tick < 0) {
                val newTick = tick + Timing.RESOLUTION
                val newBeat = beat - 1
                if (newBeat < 1) {
                    val beatNum = activity.beatNum!!
                    val newBar = bar - 1
                    if (newBar < 1) {
                        // Before bar 1 at the very start, the shift can only land in the pre-count
                        // bar 0; with no pre-count the rhythm for this chord is dropped.
                        if (curChaser == dummyChaser) { // start at 0 chaser (beginning of song)
                            if (activity.preCount != 0) { // with pre-count the rhythm starts in the pre-count bar
                                rhythmChaser = BarChaser(newBar, beatNum, newTick)
                            } else {
                                rhythmChaser = dummyChaser
                                rhythmChordChaser = dummyChaser
                                rhythmType = ""
                            }
                        } else {
                            // During play the position wraps back into the last beat of the repeat
                            // range.
                            rhythmChaser = BarChaser(activity.repeatBar, beatNum, newTick)
                        }
                    } else {
                        rhythmChaser = BarChaser(newBar, beatNum, newTick)
                    }
                } else {
                    rhythmChaser = BarChaser(bar, newBeat, newTick)
                }
            } else if (tick >= Timing.RESOLUTION) {
                // A tick past the beat carries into the next beat or bar, wrapping to bar 1 after
                // repeatBar.
                val newTick = tick - Timing.RESOLUTION
                val newBeat = beat + 1
                if (newBeat > activity.beatNum!!) {
                    val newBar = bar + 1
                    rhythmChaser = if (newBar > activity.repeatBar) {
                        BarChaser(1, 1, newTick)
                    } else {
                        BarChaser(newBar, 1, newTick)
                    }
                } else {
                    rhythmChaser = BarChaser(bar, newBeat, newTick)
                }
            } else {
                rhythmChaser = BarChaser(bar, beat, tick)
            }

            // calculate fullTick for synco.
            if (rhythmType.contains("syn") && rhythmChaser != dummyChaser) {
                // Converts both positions to linear ticks and adds their distance to the current
                // full tick, adding a full loop when the target is not ahead. E.g. with a
                // resolution of 480, 4 beats, repeatBar 4 (loop 7680), current (4,4,0) = 7200 and
                // target (1,4,240) = 1680 give -5520, so nextSyncoTick = curFullTick + 2160.
                val fullLoop = activity.repeatBar * activity.beatNum!! * Timing.RESOLUTION
                val preTicks = (curChaser.bar - 1) * activity.beatNum!! * Timing.RESOLUTION +
                        ((curChaser.beat - 1) * Timing.RESOLUTION) +
                        curChaser.tick
                val postTicks = (rhythmChaser.bar - 1) * activity.beatNum!! * Timing.RESOLUTION +
                        ((rhythmChaser.beat - 1) * Timing.RESOLUTION) +
                        rhythmChaser.tick - preTicks
                if (postTicks > 0) {
                    nextSyncoTick = curFullTick + postTicks
                } else if (postTicks == 0) {
                    nextSyncoTick = curFullTick + fullLoop
                } else if (postTicks < 0) {
                    nextSyncoTick = curFullTick + fullLoop + postTicks
                }
            }
        } else {
            // No rhythm on the next chord, so no slice is skipped or shifted.
            rhythmChordChaser = dummyChaser
            rhythmType = ""
        }
    }


    /**
     * Builds the UI update for this slice, or returns null when this slice should not update the
     * screen. The runnable keeps the slice's chaser, so the view shows the position as it was
     * before the advance.
     */
    private fun createIndicator(curChaser: BarChaser): Runnable? {
        if (activity is PlayerSequence) {
            // Piano-roll style sequence updates every 40 ticks while its indicator is enabled.
            if ((curChaser.tick % 40 == 0) && (activity as PlayerSequence).indicatorFlag)
                return object : Runnable {

                    override fun run() {
                        (activity as PlayerSequence).noteInput.indicatorRoll(curChaser)
                    }
                }

        } else if (activity is DrumSequence) {
            // Drum sequence updates once per subdivision step, e.g. RESOLUTION / 4 ticks for
            // subdivision 4.
            if ((curChaser.tick % (Timing.RESOLUTION / (activity as DrumSequence).subdivision!!) == 0)
                && (activity as DrumSequence).indicatorFlag
            ) {
                return object : Runnable {

                    override fun run() {
                        (activity as DrumSequence).drumInput.indicatorRoll(curChaser)
                    }
                }
            }

        } else if (activity is SongActivity) {
            if ((activity as SongActivity).fromProgression) {
                // Progression playback updates once per beat.
                if (curChaser.tick % Timing.RESOLUTION == 0) {
                    return object : Runnable {

                        override fun run() {
                            if (activity is PlayerSong) {
                                (activity as PlayerSong).indicateRwcpProg(curChaser)
                            }
                        }
                    }
                }
            } else {
                // Song-table playback updates every 120 ticks.
                if (curChaser.tick % 120 == 0) {
                    return object : Runnable {
                        override fun run() {

                            // Checked again at run time, since export may have started after the
                            // runnable was posted.
                            if (Sequencer.EVENT.EXPORT) {
                                return
                            }

                            (activity as SongActivity).songTable.indicatorRoll(curChaser)
                            if (activity is PlayerSong) {
                                (activity as PlayerSong).chordViewChange(curChaser)
                            }


                        }
                    }
                }
            }
        }
        return null
    }


    /**
     * Playback from the focused song-table bar happens only for live song play not started from a
     * progression and not set to start from the top; every other case starts at bar 1.
     */
    private fun getFirstBar(): Int {
        return if (!Sequencer.EVENT.EXPORT &&
            activity is SongActivity &&
            !(activity as SongActivity).fromProgression && !activity.fromTop
        ) {
            val curChaser = (activity as SongActivity).songTable.focusedChaser
            curChaser!!.bar
        } else {
            1
        }
    }


    /**
     * Prepares a song's starting state: applies the loop settings in effect at the start point and
     * primes the rhythm state with findNextChord. The search starts from the dummy position at the
     * song top, otherwise from beat 1 of the bar before the focused one.
     */
    private fun getFirstLoop() {
        val activity = activity as SongActivity

        var firstLoop: String? = null
        var startChaser: BarChaser = dummyChaser


        if (activity.fromProgression) { // from RWCP
            startChaser = dummyChaser

        } else { //from song

            // fromTop is refreshed here from the preferences, and getFirstBar relies on this
            // value.
            activity.fromTop =
                activity.prefsHandler.optionSetting.getBoolean("fromTop", true)

            if (activity.fromTop) {
                startChaser = dummyChaser
                if (!activity.loopList.isEmpty()) {
                    firstLoop = activity.loopList.firstEntry().value
                }

            } else {
                if (!activity.loopList.isEmpty()) {
                    // The last loop beginning at or before the focused position holds the settings
                    // in force there; if none does, the first loop is used.
                    var loopChaser = activity.loopList.floorKey(activity.songTable.focusedChaser)
                    if (loopChaser == null) {
                        loopChaser = activity.loopList.firstKey()
                    }
                    firstLoop = activity.loopList.get(loopChaser)
                }

                startChaser = if (activity.songTable.focusedChaser == activity.firstChaser) {
                    dummyChaser
                } else {
                    BarChaser(activity.songTable.focusedChaser!!.bar - 1, 1, 0)
                }
            }

            if (firstLoop != null) {
                getInforsFromLoop(firstLoop, 0)
            }
        }
        findNextChord(startChaser, 0)
    }

    // applies the settings stored in a loop json string
    private fun getInforsFromLoop(loopJStr: String, fullTick: Long) {

        if (Config.APP_NAME == "chordplayer") {
            activity.getJamTrackFromTrackJsonStr(loopJStr)

        } else {
            activity.subdivision = activity.dataHandler.getIntInforFromLoop(loopJStr, "subdivision")
            activity.voicing = activity.dataHandler.getIntInforFromLoop(loopJStr, "voicing")
            activity.topNote = activity.dataHandler.getIntInforFromLoop(loopJStr, "topNote")
            activity.sampleBar = activity.dataHandler.getIntInforFromLoop(loopJStr, "sampleBar")
            // The old beat count is kept so export can detect a time-signature change.
            val saveBeat = activity.beatNum
            activity.beatNum = activity.dataHandler.getIntInforFromLoop(loopJStr, "beatNum")


            if (Sequencer.EVENT.EXPORT) {
                // In export a time-signature event is written at the start and whenever a loop
                // changes the beat count.
                if (fullTick == 0L || saveBeat != activity.beatNum) {
                    Sequencer.EVENT.send(Type.TimeSig, fullTick, 0L, 0, 0, activity.beatNum!!, 0)
                }
            }
        }
    }


    ////////////////////// MAKE MIDI /////////////////


    private fun midiProcess(curChaser: BarChaser) {
        // Last tick of the export, covering pre-count and song bars; e.g. repeatBar 8, preCount 1,
        // beatNum 4 and a resolution of 480 give 9 * 1920 - 1 = 17279.
        val endTick: Long = ((activity.repeatBar + activity.preCount) * activity.beatNum!! * Timing.RESOLUTION - 1).toLong()

        var loopResult: Array<Any> = arrayOf(curChaser, 0L, 0L)

        var fullTick = 0L

        // One loopSound call per slice from tick 0 through endTick inclusive, so each bar is
        // rendered once with no wrap.
        while (fullTick <= endTick) {
            loopResult = loopSound(loopResult)
            fullTick += Timing.MIN_CYCLE_TICK
        }

        // stop all notes still sounding
        if (activity is PlayerSong) {
            // Sub-part bass and chord notes left sounding are ended just before endTick, shortened
            // by the same duraReduct amount, before the MIDI file is written.
            val subPlayEvent = (activity as PlayerSong).subPlay.subPlayEvent
            subPlayEvent.stopSubBass((activity as PlayerSong).subPlay.oldSubBassNum, endTick - (activity as PlayerSong).subPlay.duraReduct, 0L)
            subPlayEvent.stopSubKey((activity as PlayerSong).subPlay.oldSubChordSet, endTick - (activity as PlayerSong).subPlay.duraReduct, 0L)
        }

        (activity as SongActivity).makeMidiFile(endTick)
    }
}
