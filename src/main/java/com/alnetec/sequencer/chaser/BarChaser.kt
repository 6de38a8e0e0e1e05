/*
 * A mutable bar:beat:tick position with value equality, plus looser match tests at bar, beat and
 * half-beat level.
 */
package com.alnetec.sequencer.chaser

class BarChaser(
        var bar: Int
        , var beat: Int
        , var tick: Int
) {
    override fun toString(): String {
        return "$bar:$beat:$tick"
    }

    /**
     * Hashes the same three fields that equals compares, so equal positions hash alike. Because
     * the fields are var, changing one while the object sits in a hash set or map makes it
     * unfindable.
     */
    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + bar
        result = 31 * result + beat
        result = 31 * result + tick
        return result
    }

    override fun equals(obj: Any?): Boolean {
        if (obj is BarChaser && obj.bar == bar && obj.beat == beat && obj.tick == tick)
            return true
        return false
    }

    fun equalsBar(obj: Any) = obj is BarChaser && obj.bar == bar
    fun equalsBeat(obj: Any) = obj is BarChaser && obj.bar == bar && obj.beat == beat
    /**
     * Splits a beat at tick 240. For example, ticks 100 and 239 match, but 239 and 240 do not.
     */
    fun equals8th(obj: Any) = (obj is BarChaser
            && obj.bar == bar && obj.beat == beat && ((tick < 240 && obj.tick < 240) || (tick >= 240 && obj.tick >= 240)))
}
