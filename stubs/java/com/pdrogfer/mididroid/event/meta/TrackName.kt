// Replacement for mididroid's TrackName meta event, written from this app's calls.
package com.pdrogfer.mididroid.event.meta

class TrackName(tick: Long, delta: Long, val trackName: String) : MetaEvent(tick, 3) {
    override fun data() = trackName.toByteArray()
}
