/*
 * String tags for note dynamics; none is the empty tag.
 */
package com.alnetec.sequencer.note

object Dynamic {
    const val after = "after"
    const val accent = "accent"
    const val none = ""
}
