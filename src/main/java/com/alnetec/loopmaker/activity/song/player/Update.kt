/*
 * Names three update kinds as enum constants: Root, Quality and Bass.
 */
package com.alnetec.loopmaker.activity.song.player

enum class Update {
	
	Root,
	Quality,
	Bass
}
