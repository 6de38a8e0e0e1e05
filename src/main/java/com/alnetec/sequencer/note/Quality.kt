/*
 * Quality keys that match entries in chordDisplay and qualityString.
 */
package com.alnetec.sequencer.note

object Quality {
    const val rest = "rest"
    const val slash = "slash"
}
