// Replacement for mididroid's MetaEvent, written from this app's calls: type is the meta type byte.
package com.pdrogfer.mididroid.event.meta

import com.pdrogfer.mididroid.event.MidiEvent

open class MetaEvent(tick: Long, val type: Int, private val bytes: ByteArray = ByteArray(0)) : MidiEvent(tick) {
    open fun data(): ByteArray = bytes
}
