/*
 * Instrument name constants, plus a lookup of the default sound font name for each instrument.
 */
package com.alnetec.rhino

object Instrument {

    const val ALL: String = "all"
    const val DRUM: String = "drum"
    const val KEYBOARD: String = "keyboard"
    const val GUITAR: String = "guitar"
    const val BASS: String = "bass"

    /**
     * Matches on literal strings that equal the constants above, so a constant must stay in step
     * with its literal. Both "all" and any unknown name get "Grand Piano".
     */
    fun getBasicSoundFontByInst(instrument: String): String {
        return when (instrument) {
            "drum" -> "Standard"
            "keyboard" -> "Grand Piano"
            "guitar" -> "Nylon 1"
            "bass" -> "Finger Bass"
            "all" -> "Grand Piano"
            else -> "Grand Piano"
        }
    }
}
