/*
 * Database file names, one for jam tracks and one for each instrument's loops.
 */
package com.alnetec.rhino

object LoopDbFile {
    const val jamtrack = "jamloop.db"

    const val drum = "drloop.db"
    const val keyboard = "keyloop.db"
    const val guitar = "gtloop.db"
    const val bass = "baloop.db"
}
