/*
 * Schedules the secondary bass and chord for each bar position. subChordPlay looks up the chord at
 * a BarChaser, decidePlaySub decides whether it should sound again, and playSubSet turns swing and
 * action into timed note-on and note-off points for SubPlayEvent. The last chord info, bass number
 * and chord set persist across calls, so each new chord first stops what the previous one started.
 * Bass output is skipped when Config.APP_NAME is "bassloopmaker", and key output when it is
 * "keyboardloopmaker".
 */
package com.alnetec.loopmaker.process

import android.content.Context

import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.midi.secondary.SubPlayEvent
import com.alnetec.sequencer.midi.secondary.Variation
import com.alnetec.sequencer.voicing.ChordVoicing

class SubPlay(context: Context) {
    private val activity: PlayerSong


    // Variable for primary
    private val variation: Variation

    // Variable for sub
    val subPlayEvent: SubPlayEvent

    // Variables for voicing process
    private val cv: ChordVoicing
    /**
     * Fixed velocity passed into the swing and human gap calculation.
     */
    private val keyVelo = 60

    // for same note player
    val duraReduct = 10

    // for check chord info
    private var oldSubChordInfor = ChordInfor("C", "ma", "C", "", "")
    var oldSubBassNum = 28
    var oldSubChordSet = intArrayOf(0, 0, 0, 0, 0)

    // Methods
    fun subChordPlay(curChaser: BarChaser, action: String, fullTick: Long, seqTime: Long) {
        val curChord: ChordInfor?
        curChord = if (activity.chordList[curChaser] != null) {
            activity.chordList[curChaser]
        } else {
            return
        }
        val play = decidePlaySub(curChaser.tick, action, oldSubChordInfor, curChord!!)
        if (play) {
            playSubSet(curChord, action, curChaser.tick, fullTick, seqTime)
            // A rest is stored here as well, so the chord after a rest always plays because
            // decidePlaySub sees oldQuality "rest".
            oldSubChordInfor = curChord
        }
    }

    private fun decidePlaySub(seqTick: Int, action: String, oldSubChordInfor: ChordInfor, curChord: ChordInfor): Boolean {
        var play = true
        val oldRoot = oldSubChordInfor.root
        val oldQuality = oldSubChordInfor.quality
        val oldBass = oldSubChordInfor.bass
        val curRoot = curChord.root
        val curQuality = curChord.quality
        val curBass = curChord.bass
        // Play stays true at tick 0, for actions containing "syn" or "del", after a rest, and when
        // root, quality and bass all differ. In practice it becomes false only when all three
        // match. For example, old C ma C against current C ma E at tick 240 plays, while current C
        // ma C does not.
        if (seqTick != 0 && !action.contains("syn") && !action.contains("del") && oldQuality != "rest" &&
            (oldRoot == curRoot || oldQuality == curQuality || oldBass == curBass)) {
            val sameChord = oldRoot == curRoot && oldQuality == curQuality && oldBass == curBass
            // When root and quality match, it replays only if the bass differs, so the same chord
            // is not replayed and a chord differing only in bass is.
            if (oldRoot == curRoot && oldQuality == curQuality) {
                play = !sameChord
            }
        }
        return play
    }

    private fun playSubSet(curChord: ChordInfor, action: String, tick: Int, noteOnTick: Long, noteOnTime: Long) {
        // primary vars
        val quality = curChord.quality
        // A rest stops every sub note at the note-on point and leaves oldSubBassNum and
        // oldSubChordSet unchanged.
        if (quality == "rest") {
            subPlayEvent.allBreak(noteOnTick, noteOnTime)
            return
        }
        // Root and bass names are both converted relative to the last sub bass number.
        val curRootNum = activity.noteHandler.bassToNum(curChord.root, oldSubBassNum)
        // common base notes (similar vars together)
        val curBassNum = activity.noteHandler.bassToNum(curChord.bass, oldSubBassNum)
        // make note timings
        val startTick = variation.findDurationTickByAction(action, activity.subdivision, 480, tick).second
        val frontGapVelo = variation.findFrontRearGapVeloBySwingHuman(activity.subdivision, activity.swing, 0, 480, startTick, keyVelo, 0, 0)
        val frontGapTick = frontGapVelo.first.toLong()
        // Worked example: with noteOnTick 1920 and a front gap of 20, the notes start at tick 1940
        // and the previous notes end at 1930. Times follow the same offsets multiplied by
        // Timing.TIME_PER_TICK.
        val requiredNoteOnTick = noteOnTick + frontGapTick
        val requiredNoteOnTime = noteOnTime + frontGapTick * Timing.TIME_PER_TICK
        // previous notes end shortly before the new ones start
        val requiredNoteOffTick = requiredNoteOnTick - duraReduct
        val requiredNoteOffTime = requiredNoteOnTime - duraReduct * Timing.TIME_PER_TICK
        // secondary vars
        // add sub bass
        if (Config.APP_NAME != "bassloopmaker") {
            // The old bass is stopped before the new one starts, and oldSubBassNum is then updated
            // so the next chord stops this note.
            subPlayEvent.stopSubBass(oldSubBassNum, requiredNoteOffTick, requiredNoteOffTime)
            subPlayEvent.playSubBass(curBassNum, requiredNoteOnTick, requiredNoteOnTime)
            oldSubBassNum = curBassNum
        }
        // add sub key
        if (Config.APP_NAME != "keyboardloopmaker") {
            subPlayEvent.stopSubKey(oldSubChordSet, requiredNoteOffTick, requiredNoteOffTime)
            // The new voicing is computed from the set that was just stopped and becomes the set
            // the next chord stops.
            val newSubChordSet = cv.chordVoicing(curRootNum, quality, curBassNum, oldSubChordSet)
            subPlayEvent.playSubKey(newSubChordSet, requiredNoteOnTick, requiredNoteOnTime)
            oldSubChordSet = newSubChordSet
        }
    }

    init {
        // The cast throws ClassCastException unless the context is a PlayerSong.
        activity = context as PlayerSong

        // primary vars
        variation = Variation()

        // secondary vars
        subPlayEvent = SubPlayEvent()

        // etc var
        cv = ChordVoicing()
    }
}
