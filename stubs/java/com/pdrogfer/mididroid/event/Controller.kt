// Replacement for mididroid's Controller (control change), written from this app's calls.
package com.pdrogfer.mididroid.event

class Controller(tick: Long, channel: Int, controllerType: Int, value: Int) : ChannelEvent(tick, 11, channel, controllerType, value)
