/*
 * Computes humanized timing for single notes. findFrontRearGapVeloBySwingHuman shifts start and
 * end ticks for swing and random human feel and varies velocity; findDurationTickByAction moves a
 * note by an eighth or sixteenth for syncopation or delay actions, then trims its length. Both
 * return tuples and keep no state besides the Random.
 */
package com.alnetec.sequencer.midi.secondary

import com.alnetec.sequencer.midi.RhinoUtil
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.rhythm.Duration
import com.alnetec.sequencer.rhythm.Subdivision
import java.util.Random

class Variation {

    private val frontGapLimit = 50
    private val random = Random()

    fun findFrontRearGapVeloBySwingHuman(
        subdivision: Int, swing: Int, human: Int, duration: Int, startTick: Int,
        velocity: Int, start: Int, end: Int): Triple<Int, Int, Int> {

        val subTick = Timing.RESOLUTION / subdivision
        val swingTargetTick = duration + startTick
        // Triplet subdivisions never swing.
        val newSwing = if (subdivision == Subdivision.eight_tri || subdivision == Subdivision.sixteen_tri) 0 else swing
        var newVelo = velocity
        var frontSwing = 0
        var rearSwing = 0

        if (newSwing > 0) {
            // Swing offset is half a subdivision scaled by percent, e.g. subTick 240 and swing 60
            // give 120 * 60 / 100 = 72.
            frontSwing = (subTick / 2) * newSwing / 100
            val swingTickInMeasure = swingTargetTick % Timing.RESOLUTION
            if (subdivision == Subdivision.eight) {
                // rearSwing is set first because the next line overwrites frontSwing; the end tick
                // wrapped by RESOLUTION decides rear swing, while the raw startTick decides front
                // swing.
                rearSwing = if (120 <= swingTickInMeasure && 240 > swingTickInMeasure) frontSwing else 0
                frontSwing = if (240 <= startTick && 360 > startTick) frontSwing else 0
            } else if (subdivision == Subdivision.sixteen) {
                if (60 <= swingTickInMeasure && 120 > swingTickInMeasure
                    || 300 <= swingTickInMeasure && 360 > swingTickInMeasure) rearSwing = frontSwing else rearSwing = 0
                frontSwing = if (120 <= startTick && 180 > startTick
                    || 360 <= startTick && 420 > startTick) frontSwing else 0
            } else {
                rearSwing = 0
                frontSwing = 0
            }
        }

        var newHuman = 0
        if (human > 0) {
            // A note at startTick 0 gets louder by human percent, 240 keeps its velocity, others
            // get quieter; e.g. 100 at human 10 and startTick 0 becomes 110.
            if (startTick == 0) newVelo = (newVelo * (1 + human * 0.01)).toInt()
            else if (startTick == 240) {
            } else newVelo = (newVelo * (1 - human * 0.01)).toInt()

            // Adds an even offset from -human to human-2, then clamps to 0..127.
            newVelo = newVelo + random.nextInt(human) * 2 - human
            newVelo = when {
                newVelo > 127 -> {
                    127
                }
                newVelo < 0 -> {
                    0
                }
                else -> {
                    newVelo
                }
            }

            newHuman = random.nextInt(human)
        }

        // Start moves later by the random lag plus front swing but never earlier than -50; the end
        // moves earlier by that lag plus human, and later by rear swing.
        var newStart = start + newHuman + frontSwing
        if (newStart < -frontGapLimit) newStart = -frontGapLimit
        val newEnd = end - newHuman + rearSwing - human

        return Triple(newStart, newEnd, newVelo)
    }

    fun findDurationTickByAction(curAction: String, subdivision: Int, duration: Int, tick: Int): Pair<Int, Int> {
        var oneTickAdjust = 0
        val shortOn = 5
        var newDuration = duration
        var newTick = tick

        // An empty action skips the shift; an unknown action shifts by 0 but still clamps and
        // wraps.
        if (curAction.isNotEmpty()) {
            val triplet = !RhinoUtil.isStraight(subdivision)
            when (curAction) {
                "syn8" ->
                    if (triplet) oneTickAdjust = Duration.d_8_tri
                    else oneTickAdjust = Duration.d_8
                "del8" ->
                    if (newDuration > Duration.d_8)
                        if (triplet) oneTickAdjust = -Duration.d_8_tri
                        else oneTickAdjust = -Duration.d_8
                "syn16" ->
                    if (triplet) oneTickAdjust = Duration.d_16_tri
                    else oneTickAdjust = Duration.d_16
                "del16" ->
                    if (newDuration > Duration.d_16)
                        if (triplet) oneTickAdjust = -Duration.d_16_tri
                        else oneTickAdjust = -Duration.d_16
            }

            newDuration += oneTickAdjust
            if (newDuration < shortOn) newDuration = shortOn
            // Tick moves opposite to the length change, so syncopation starts earlier and delay
            // starts later; it is wrapped by RESOLUTION once.
            newTick -= oneTickAdjust
            if (newTick < 0) newTick += Timing.RESOLUTION
            else if (newTick >= Timing.RESOLUTION) newTick -= Timing.RESOLUTION
        }

        // Release gap: 480 loses 4 - 2 = 2 ticks, 240 loses 0, 100 gains 1; longer notes lose 3.
        var gap = if (newDuration <= 480) (newDuration * 0.01f).toInt() else shortOn
        gap -= 2
        newDuration -= gap

        return Pair(newDuration, newTick)
    }
}
