/*
 * Chooses how bass input sounds: Simu also plays the guide chord with the bass, while Indi plays
 * the bass alone.
 */
package com.alnetec.loopmaker.activity.song.player

enum class InputSound {
    Simu, Indi
}
