/*
 * Rewrites a bar-indexed pattern of note events when the grid changes between straight and triplet
 * eighths or sixteenths. Chosen positions move onto the new grid, and durations grow or shrink by
 * a triplet sixteenth or a triplet thirty-second. convert picks one of four cases from the old and
 * new subdivision codes. doConvert then walks every position and pitch, builds new PlayInfor
 * values and gathers the entries in a new TreeMap. Ticks follow Tick and Duration: eighth 240,
 * triplet eighth 160, sixteenth 120, triplet sixteenth 80.
 */
package com.alnetec.sequencer.rhythm

import android.util.SparseArray
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.chaser.BarComparator
import com.alnetec.sequencer.infor.PlayInfor
import java.util.TreeMap

/**
 * @param pattern: TreeMap<BarChaser, SparseArray<PlayInfor>>
 * -- the original pattern in the current sequencer master view
 * Based on the subdivision difference convert the optimal duration of the pattern
 * to fit the current sequencer's subdivision.
 */
class SubdivConvert(private val pattern: TreeMap<BarChaser, SparseArray<PlayInfor>>) {

    enum class Convert {
        C_8_8T,
        C_8T_8,
        C_16_16T,
        C_16T_16
    }

    private val barComparator = BarComparator()

    /**
     * @param oldSubDiv: Int -- the previous subdivision of the input midi pattern
     * @param subdivision: Int -- the final subdivision of the output midi pattern
     */
    fun convert(oldSubDiv: Int, subdivision: Int): TreeMap<BarChaser, SparseArray<PlayInfor>> {
        // Only these four source and target pairs convert; any other pair, including equal codes,
        // falls through to the return below.
        if (oldSubDiv == Subdivision.eight && subdivision == Subdivision.eight_tri) {
            return doConvert(Convert.C_8_8T)
        }
        else if (oldSubDiv == Subdivision.eight_tri && subdivision == Subdivision.eight) {
            return doConvert(Convert.C_8T_8)
        }
        else if (oldSubDiv == Subdivision.sixteen && subdivision == Subdivision.sixteen_tri) {
            return doConvert(Convert.C_16_16T)
        }
        else if (oldSubDiv == Subdivision.sixteen_tri && subdivision == Subdivision.sixteen) {
            return doConvert(Convert.C_16T_16)
        }
        // When no case applies, the input map itself comes back, not a copy.
        return pattern
    }

    /**
     * The result map is new, but its SparseArray values are the input's own objects updated in
     * place, so the input pattern also ends up holding the converted durations.
     */
    private fun doConvert(situation: Convert):
    TreeMap<BarChaser, SparseArray<PlayInfor>> {
        val newPattern: TreeMap<BarChaser, SparseArray<PlayInfor>> = TreeMap(barComparator)
        for (eachEntry in pattern.entries) {
            // Reassigned for moved positions; all pitches of one entry share one tick, so each
            // takes the same branch and the entry keeps a single new key.
            var chaser = eachEntry.key
            // original position, used for every pitch of this entry
            val bar = chaser.bar
            val beat = chaser.beat
            val tick = chaser.tick
            val pitchList = eachEntry.value
            val pitchListSize = pitchList.size()
            // An entry with no pitches skips this loop and the put below, so it is absent from the
            // result.
            for (x in 0 until pitchListSize) {
                val pitch = pitchList.keyAt(x)
                val velocity = pitchList.get(pitch).velocity
                val duration = pitchList.get(pitch).duration
                val start = pitchList.get(pitch).start
                val end = pitchList.get(pitch).end
                val tech = pitchList.get(pitch).tech
                val octave = pitchList.get(pitch).octave
                val convDuration = when (situation) {
                    Convert.C_8_8T -> {
                        when (tick) {
                            Tick.t_0 -> {
                                // An odd count of whole eighths gains 80: 240 becomes 320, ending
                                // where the moved off-beat now starts, 360 becomes 440, and 480
                                // stays.
                                if (duration >= Duration.d_8 && duration/Duration.d_8 % 2 == 1) {
                                    duration + Duration.d_16_tri
                                } else {
                                    duration
                                }
                            }
                            Tick.t_240 -> {
                                // The straight off-beat 240 moves to the last triplet slot 320.
                                chaser = BarChaser(bar,
                                    beat, Tick.t_320)
                                // Lengths strictly between 160 and 240 snap to 160, an eighth
                                // (240) also drops to 160 and so ends at 480, and 160 or shorter
                                // stays.
                                if (duration > Duration.d_8_tri && duration < Duration.d_8) {
                                    Duration.d_8_tri
                                } else {
                                    if (duration/Duration.d_8 % 2 == 1) {
                                        duration - Duration.d_16_tri
                                    } else {
                                        duration
                                    }
                                }
                            }
                            else -> {
                                duration
                            }
                        }
                    }
                    Convert.C_8T_8 -> {
                        when (tick) {
                            Tick.t_0 -> {
                                if (duration == Duration.d_8_tri) {
                                    Duration.d_8
                                } else {
                                    if (duration >= Duration.d_8) {
                                        // Counts whole triplet eighths of 160: 240 and 640 leave
                                        // one over and grow to 320 and 720, 320 leaves two and
                                        // shrinks to 240, and 480 stays.
                                        when (duration/Duration.d_8_tri %3) {
                                            1 -> {
                                                duration + Duration.d_16_tri
                                            }
                                            2 -> {
                                                duration - Duration.d_16_tri
                                            }
                                            else -> {
                                                duration
                                            }
                                        }
                                    } else {
                                        duration
                                    }
                                }
                            }
                            Tick.t_320 -> {
                                // The last triplet slot 320 moves back to 240; the middle triplet
                                // slot 160 reaches the else branch and keeps place and length.
                                chaser = BarChaser(bar,
                                    beat, Tick.t_240)
                                // Lengths from 160 up to 239 become 240, ending at 480; longer
                                // ones with one triplet eighth over grow by 80, e.g. 640 to 720.
                                if (duration >= Duration.d_8_tri && duration < Duration.d_8) {
                                    Duration.d_8
                                } else {
                                    if (duration/Duration.d_8_tri % 3 == 1) {
                                        duration + Duration.d_16_tri
                                    } else {
                                        duration
                                    }
                                }
                            }
                            else -> {
                                duration
                            }
                        }
                    }
                    Convert.C_16_16T -> {
                        when (tick) {
                            Tick.t_0, Tick.t_240 -> {
                                // On 0 and 240, an odd count of sixteenths gains 40: 120 becomes
                                // 160, 360 becomes 400, and 240 stays.
                                if (duration >= Duration.d_16 &&  duration/Duration.d_16 % 2 == 1) {
                                    duration + Duration.d_32_tri
                                } else {
                                    duration
                                }
                            }
                            Tick.t_120, Tick.t_360 -> {
                                // The off-sixteenths 120 and 360 shift by 40 to the triplet slots
                                // 160 and 400.
                                chaser = BarChaser(
                                    bar, beat,
                                    tick + Duration.d_32_tri
                                )

                                // Lengths strictly between 80 and 120 snap to 80, and a sixteenth
                                // drops to 80, so a note moved from 120 to 160 ends at 240.
                                if (duration > Duration.d_16_tri && duration < Duration.d_16) {
                                    Duration.d_16_tri
                                } else {
                                    if (duration/Duration.d_16 % 2 == 1) {
                                        duration - Duration.d_32_tri
                                    } else {
                                        duration
                                    }
                                }
                            }
                            else -> {
                                duration
                            }
                        }
                    }
                    Convert.C_16T_16 -> {
                        when (tick) {
                            Tick.t_0, Tick.t_240 -> {
                                if (duration == Duration.d_16_tri) {
                                    Duration.d_16
                                } else {
                                    if (duration >= Duration.d_16) {
                                        // Counts triplet sixteenths of 80: 160 leaves two and
                                        // shrinks to 120, 240 divides evenly and stays, and 320
                                        // leaves one and grows to 360.
                                        when (duration/Duration.d_16_tri % 3) {
                                            1 -> {
                                                duration + Duration.d_32_tri
                                            }
                                            2 -> {
                                                duration - Duration.d_32_tri
                                            }
                                            else -> {
                                                duration
                                            }
                                        }
                                    } else {
                                        duration
                                    }
                                }
                            }
                            Tick.t_160, Tick.t_400 -> {
                                // Triplet slots 160 and 400 return to 120 and 360; the middle
                                // slots 80 and 320 reach the else branch unchanged.
                                chaser = BarChaser(
                                    bar, beat,
                                    tick - Duration.d_32_tri
                                )

                                // a duration between a triplet sixteenth and a sixteenth
                                // becomes a full sixteenth
                                if (duration >= Duration.d_16_tri && duration < Duration.d_16) {
                                    Duration.d_16
                                } else {
                                    // For example 320 has one triplet sixteenth over and grows to
                                    // 360, while 240 and lengths below 80 stay.
                                    if (duration/Duration.d_16_tri % 3 == 1) {
                                        duration + Duration.d_32_tri
                                    } else {
                                        duration
                                    }
                                }
                            }
                            else -> {
                                duration
                            }
                        }
                    }
                }
                // put on a key that already exists replaces the value without reordering keys, so
                // the keyAt indexes this loop uses stay valid.
                pitchList.put(pitch, PlayInfor(velocity,
                    convDuration, start, end, tech, octave))
                // If a moved key equals another entry's key under BarComparator, the entry visited
                // later replaces the earlier one, e.g. notes at 320 and notes moved there from
                // 240.
                newPattern[chaser] = pitchList
            }
        }
        return newPattern
    }

}
