// Replacement for mididroid's EndOfTrack meta event, written from this app's calls; its tick sets the
// track's end when written.
package com.pdrogfer.mididroid.event.meta

class EndOfTrack(tick: Long, delta: Long) : MetaEvent(tick, 0x2F)
