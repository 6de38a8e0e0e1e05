// Replacement for mididroid's TimeSignature meta event, written from this app's calls; den is the
// plain denominator (4), written as its power of two.
package com.pdrogfer.mididroid.event.meta

class TimeSignature(tick: Long, delta: Long, val numerator: Int, val denominator: Int, val meter: Int, val division: Int) :
    MetaEvent(tick, 0x58) {
    override fun data() = byteArrayOf(numerator.toByte(), Integer.numberOfTrailingZeros(denominator).toByte(), meter.toByte(), division.toByte())
}
