/*
 * Mutable set of six Int play settings whose text form, equality and hash all use every field.
 */
package com.alnetec.sequencer.infor

class PlayInfor(
    var velocity: Int,
    var duration: Int,
    var start: Int,
    var end: Int,
    var tech: Int,
    var octave: Int
) {
    /**
     * Joins the fields in declaration order with colons, so a value could read 100:480:0:480:0:4.
     */
    override fun toString(): String {
        return "${velocity}:${duration}:${start}:${end}:${tech}:${octave}"
    }

    /**
     * Only an object of exactly the same runtime class can match, and then all six fields must be
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PlayInfor

        if (velocity != other.velocity) return false
        if (duration != other.duration) return false
        if (start != other.start) return false
        if (end != other.end) return false
        if (tech != other.tech) return false
        if (octave != other.octave) return false

        return true
    }

    /**
     * Folds the same six fields with 31, so changing a field of an object already used as a hash
     * key changes its hash.
     */
    override fun hashCode(): Int {
        var result = velocity
        result = 31 * result + duration
        result = 31 * result + start
        result = 31 * result + end
        result = 31 * result + tech
        result = 31 * result + octave
        return result
    }
}
