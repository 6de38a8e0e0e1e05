/*
 * Mutable holder for song settings: title, sound font, view, start, repeat and table bars, meter,
 * tempo, swing and human values.
 */
package com.alnetec.sequencer.infor

class SongInfor(
    var protocol: Int,
    var type: String,
    var instrument: String,
    var title: String,
    var category: String,
    var style: String,
    var soundFont: String,
    var masterView: String,
    var startBar: Int,
    var repeatBar: Int,
    var tableBar: Int,
    var beatNum: Int,
    var beatVal: Int,
    var bpm: Int,
    var swing: Int,
    var human: Int
)
