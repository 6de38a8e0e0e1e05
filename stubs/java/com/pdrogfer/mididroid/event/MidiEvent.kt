// Replacement for mididroid's MidiEvent, written from this app's calls: an event at a tick.
package com.pdrogfer.mididroid.event

abstract class MidiEvent(val tick: Long)
