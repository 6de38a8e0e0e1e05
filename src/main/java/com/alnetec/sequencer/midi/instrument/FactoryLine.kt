/*
 * Names the production lines; CommonPlay reads samplePattern only under PLAY_SAMPLE.
 */
package com.alnetec.sequencer.midi.instrument

enum class FactoryLine{
    JAM_TRACK_SAMPLE, JAM_TRACK_SONG, PLAY_SONG, DRUM_SONG, PLAY_SAMPLE,
}
