/*
 * A song slot holding a position, a section name and a total, where equality, hashing and ordering
 * all depend on position alone.
 */
package com.alnetec.sequencer.chaser

class DrumSongChaser(
        var position: Int,
        var section: String,
        var total: Int
) : Comparable<DrumSongChaser> {

    /**
     * Two slots with the same position but a different section or total are equal, which is
     * consistent with hashCode returning position.
     */
    override fun equals(obj: Any?): Boolean {
        return obj is DrumSongChaser && obj.position == position
    }

    override fun toString(): String {
        return "$position:$section:$total"
    }

    override fun compareTo(aChaser: DrumSongChaser): Int {
        if (position > aChaser.position)
            return 1
        else if (position < aChaser.position)
            return -1
        return 0
    }

    override fun hashCode(): Int {
        return position
    }
}
