// Replacement for mididroid's MidiTrack, written from this app's calls: a list of events kept in tick order.
package com.pdrogfer.mididroid

import com.pdrogfer.mididroid.event.MidiEvent

class MidiTrack {
    val events = ArrayList<MidiEvent>()

    val eventCount: Int
        get() = events.size

    /** Inserts after every event at the same or an earlier tick. */
    fun insertEvent(event: MidiEvent) {
        val index = events.indexOfFirst { it.tick > event.tick }
        if (index < 0) events.add(event) else events.add(index, event)
    }
}
