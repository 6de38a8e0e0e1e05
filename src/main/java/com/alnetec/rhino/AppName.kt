/*
 * Holds string constants that name the app variants: one for the jam track player and one for each
 * loop maker.
 */
package com.alnetec.rhino

object AppName {
    const val JAM_TRACK = "chordplayer"

    const val BA_LOOP = "bassloopmaker"
    const val CHORD_PROG = "chord"
    const val DR_LOOP = "drumloopmaker"
    const val GT_LOOP = "guitarloopmaker"
    const val KEY_LOOP = "keyboardloopmaker"
}
