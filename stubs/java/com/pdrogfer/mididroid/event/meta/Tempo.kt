// Replacement for mididroid's Tempo meta event, written from this app's calls; 120 bpm by default.
package com.pdrogfer.mididroid.event.meta

class Tempo(tick: Long = 0, delta: Long = 0, private var mpqn: Int = 500000) : MetaEvent(tick, 0x51) {
    var bpm: Float
        get() = 60000000f / mpqn
        set(value) {
            mpqn = (60000000 / value).toInt()
        }

    override fun data() = byteArrayOf((mpqn shr 16).toByte(), (mpqn shr 8).toByte(), mpqn.toByte())
}
