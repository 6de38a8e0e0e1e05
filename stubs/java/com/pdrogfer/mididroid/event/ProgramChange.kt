// Replacement for mididroid's ProgramChange, written from this app's calls.
package com.pdrogfer.mididroid.event

class ProgramChange(tick: Long, channel: Int, program: Int) : ChannelEvent(tick, 12, channel, program, 0)
