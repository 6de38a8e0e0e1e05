// Replacement for mididroid's PitchBend, written from this app's calls; bendAmount is 0..16383, 8192 centred.
package com.pdrogfer.mididroid.event

class PitchBend(tick: Long, channel: Int, lsb: Int, msb: Int) : ChannelEvent(tick, 14, channel, lsb, msb) {
    var bendAmount: Int
        get() = (value2 shl 7) or value1
        set(amount) {
            value1 = amount and 0x7F
            value2 = (amount shr 7) and 0x7F
        }
}
