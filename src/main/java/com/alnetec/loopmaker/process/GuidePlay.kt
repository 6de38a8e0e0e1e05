/*
 * Plays and stops the guide bass and guide chord for the hosting PlayerSong, reading the current
 * chord from that activity and sending notes through a GuidePlayEvent. Each play method writes
 * what it sounded into the activity's old* fields, and the matching stop method releases exactly
 * those notes, so a stop must come before the next play overwrites them.
 */
package com.alnetec.loopmaker.process

import android.content.Context

import com.alnetec.loopmaker.activity.song.player.PlayerSong
import com.alnetec.sequencer.midi.secondary.GuidePlayEvent
import com.alnetec.sequencer.voicing.ChordVoicing

class GuidePlay(context: Context) {
    private val activity: PlayerSong
    private val guidePlayEvent: GuidePlayEvent

    private val cv: ChordVoicing

    // Methods
    fun playGuideBass() {
        // The bass number is copied to oldBassNum only after playing, because stopGuideBass
        // releases the note stored there.
        guidePlayEvent.playGuideBass(activity.bassNum)
        activity.oldBassNote = activity.bassNote
        activity.oldBassNum = activity.bassNum
    }

    fun stopGuideBass() {
        guidePlayEvent.stopGuideBass(activity.oldBassNum)
    }

    fun playGuideKey() {
        // The voicing receives the last sounded set, oldChordSet, along with the current root,
        // quality and bass.
        val curSet = cv.chordVoicing(activity.rootNum, activity.quality, activity.bassNum, activity.oldChordSet)
        guidePlayEvent.playGuideKey(curSet)
        activity.oldRootNote = activity.rootNote
        activity.oldQuality = activity.quality
        activity.oldChordSet = curSet
    }

    fun stopGuideKey() {
        guidePlayEvent.stopGuideKey(activity.oldChordSet)
    }

    init {
        // The context must be a PlayerSong, or this cast throws ClassCastException at
        // construction.
        activity = context as PlayerSong
        guidePlayEvent = GuidePlayEvent()
        cv = ChordVoicing()
    }
}
