/*
 * String constants naming the sharp and flat spellings.
 */
package com.alnetec.sequencer.note

object Accidental {
    const val SHARP = "sharp"
    const val FLAT = "flat"
}
