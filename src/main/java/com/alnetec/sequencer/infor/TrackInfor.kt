/*
 * Mutable holder with the same fields as LoopInfor, in the same order, minus instrument, sound
 * font, voicing and top note.
 */
package com.alnetec.sequencer.infor

class TrackInfor(
    var protocol: Int,
    var type: String,
    var category: String,
    var style: String,
    var section: String,
    var loopName: String,
    var sampleChord: String,
    var sampleBar: Int,
    var beatNum: Int,
    var beatVal: Int,
    var bpm: Int,
    var subdivision: Int,
    var swing: Int,
    var human: Int
)
