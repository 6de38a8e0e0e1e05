/*
 * Holds the integer subdivision codes that SubdivConvert.convert compares, and gives each a label;
 * subdivToString returns "16" for any code it does not list.
 */
package com.alnetec.sequencer.rhythm

/**
 * object Subdivision contains subdivision defines and their labels
 */
object Subdivision {
    const val eight : Int = 2
    const val eight_tri : Int = 3
    const val sixteen : Int = 4
    const val sixteen_tri : Int = 6
    const val thirtytwo : Int = 8

    fun subdivToString(subdivision: Int) : String {
        return when (subdivision) {
            eight -> "8"
            eight_tri -> "8T"
            sixteen_tri -> "16T"
            sixteen ->  "16"
            thirtytwo -> "32"
            else -> "16"
        }
    }
}
