/*
 * Mutable holder for one loop's settings: type, style and section, sample chord and bar, meter,
 * tempo, subdivision, plus instrument, sound font, voicing and top note.
 */
package com.alnetec.sequencer.infor

class LoopInfor(
    var protocol: Int,
    var type: String,
    var instrument: String,
    var category: String,
    var style: String,
    var section: String,
    var loopName: String,
    var soundFont: String,
    var sampleChord: String,
    var sampleBar: Int,
    var beatNum: Int,
    var beatVal: Int,
    var bpm: Int,
    var subdivision: Int,
    var swing: Int,
    var human: Int,
    var voicing: Int,
    var topNote: Int
)
