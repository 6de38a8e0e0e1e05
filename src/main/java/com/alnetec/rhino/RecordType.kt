/*
 * String tags for the three kinds of record: song, loop and track.
 */
package com.alnetec.rhino

object RecordType {
    const val song = "song"
    const val loop = "loop"
    const val track = "track"
}
