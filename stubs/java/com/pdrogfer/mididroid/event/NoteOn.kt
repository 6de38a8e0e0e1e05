// Replacement for mididroid's NoteOn, written from this app's calls.
package com.pdrogfer.mididroid.event

class NoteOn(tick: Long, channel: Int, note: Int, velocity: Int) : ChannelEvent(tick, 9, channel, note, velocity) {
    val noteValue: Int
        get() = value1
    val velocity: Int
        get() = value2
}
