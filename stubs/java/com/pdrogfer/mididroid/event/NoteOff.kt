// Replacement for mididroid's NoteOff, written from this app's calls.
package com.pdrogfer.mididroid.event

class NoteOff(tick: Long, channel: Int, note: Int, velocity: Int) : ChannelEvent(tick, 8, channel, note, velocity)
