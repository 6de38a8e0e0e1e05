/*
 * Table names, one for jam track loops and one for each instrument's loops.
 */
package com.alnetec.rhino

object LoopTable {
    const val jamtrack = "jamtrackloop"

    const val drum = "drumloop"
    const val keyboard = "keyboardloop"
    const val guitar = "guitarloop"
    const val bass = "bassloop"
}
