/*
 * Holds one chord slot as five mutable strings, joined with colons by toString.
 */
package com.alnetec.sequencer.infor

data class ChordInfor(var root: String, var quality: String, var bass: String, var rhythm: String, var dynamic: String) {
    override fun toString(): String = root + ":" + quality + ":" + bass + ":" + rhythm + ":" + dynamic

    fun isEmpty(): Boolean = this.root.isEmpty() && this.quality.isEmpty() && this.bass.isEmpty() && this.rhythm.isEmpty() && this.dynamic.isEmpty()

    /**
     * A slot with only rhythm or dynamic set still counts as an empty chord here.
     */
    fun isEmptyChord(): Boolean = this.root.isEmpty() && this.quality.isEmpty() && this.bass.isEmpty()
}
