// Replacement for mididroid's ChannelEvent, written from this app's calls; type is the status nibble
// (8 note off, 9 note on, 11 controller, 12 program change, 14 pitch bend).
package com.pdrogfer.mididroid.event

open class ChannelEvent(tick: Long, val type: Int, val channel: Int, var value1: Int, var value2: Int) : MidiEvent(tick)
