/*
 * Identifies one cell of a drum grid by an immutable bar, beat, tick and key. Full equality and
 * hashing use all four fields. The other tests compare only the time, only the key, or the time at
 * bar, beat or half-beat level. Companion helpers convert to and from BarChaser, and rebuild a
 * cell at the same time with another key.
 */
package com.alnetec.sequencer.chaser

class DrumSeqChaser(
        val bar: Int
        , val beat: Int
        , val tick: Int
        , val key: Int
) {

    override fun toString(): String {
        return "$bar:$beat:$tick:$key"
    }

    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + bar
        result = 31 * result + beat
        result = 31 * result + tick
        result = 31 * result + key
        return result
    }

    override fun equals(obj: Any?): Boolean {
        if (obj is DrumSeqChaser && obj.key == key && obj.bar == bar && obj.beat == beat && obj.tick == tick)
            return true
        return false
    }

    /**
     * Ignores key, so cells in different rows at the same moment match.
     */
    fun equalTime(obj: Any): Boolean {
        if (obj is DrumSeqChaser && obj.bar == bar && obj.beat == beat && obj.tick == tick)
            return true
        return false
    }

    internal fun equalsKey(obj: Any) = obj is DrumSeqChaser && obj.key == key
    internal fun equalsBar(obj: Any) = obj is DrumSeqChaser && obj.bar == bar
    internal fun equalsBeat(obj: Any) = obj is DrumSeqChaser && obj.bar == bar && obj.beat == beat
    /**
     * Uses the same 240-tick half-beat split as BarChaser.equals8th and ignores key.
     */
    internal fun equals8th(obj: Any) = (obj is DrumSeqChaser
            && obj.bar == bar && obj.beat == beat && ((tick < 240 && obj.tick < 240) || (tick >= 240 && obj.tick >= 240)))

    companion object {
        // Drops the key and returns a new, mutable BarChaser built from the time fields.
        fun tableToBar(tableChaser: DrumSeqChaser): BarChaser {
            return BarChaser(tableChaser.bar, tableChaser.beat, tableChaser.tick)
        }

        fun barToTable(barChaser: BarChaser, key: Int): DrumSeqChaser {
            return DrumSeqChaser(barChaser.bar, barChaser.beat, barChaser.tick, key)
        }

        // Keeps the time and fixes key at 0; tableToTime does the same with 2.
        fun tableToVelo(tableChaser: DrumSeqChaser): DrumSeqChaser {
            return DrumSeqChaser(tableChaser.bar, tableChaser.beat, tableChaser.tick, 0)
        }

        fun tableToTime(tableChaser: DrumSeqChaser): DrumSeqChaser {
            return DrumSeqChaser(tableChaser.bar, tableChaser.beat, tableChaser.tick, 2)
        }

        // Has the same body as barToTable but takes a DrumSeqChaser, keeping its time and
        // replacing the key.
        fun editToTable(tableChaser: DrumSeqChaser, key: Int): DrumSeqChaser {
            return DrumSeqChaser(tableChaser.bar, tableChaser.beat, tableChaser.tick, key)
        }
    }
}
