/*
 * Holds the names under which song, track and loop fields appear in JSON, a current protocol
 * number and a matching pair of quote escape functions. Each key's value is the JSON name itself,
 * so changing a value changes the name that stored JSON must use.
 */
package com.alnetec.sequencer.infor

object JsonKeys {
    // keys used in song, track and loop JSON
    const val SONG_INFORS = "songInfors"
    const val TYPE = "type"
    const val INSTRUMENT = "instrument"
    const val TITLE = "title"
    const val CATEGORY = "category"
    const val STYLE = "style"
    const val PATTERN = "pattern"
    const val MASTER_VIEW = "masterView"
    const val START_BAR = "startBar"
    const val REPEAT_BAR = "repeatBar"
    const val TABLE_BAR = "tableBar"
    const val BEAT_NUM = "beatNum"
    const val BEAT_VAL = "beatVal"
    const val BPM = "bpm"
    const val SWING = "swing"
    const val HUMAN = "human"
    const val LOOP_LIST = "loopList"
    const val CHORD_LIST = "chordList"
    const val DRUM_TRACK = "drumTrack"
    const val KEY_TRACK = "keyTrack"
    const val BASS_TRACK = "bassTrack"
    const val GUITAR_TRACK = "guitarTrack"
    const val LOOP_NAME = "loopName"
    const val SOUND_FONT = "soundFont"
    const val SAMPLE_CHORD = "sampleChord"
    const val SAMPLE_BAR = "sampleBar"
    const val VOICING = "voicing"
    const val TOP_NOTE = "topNote"
    const val SUBDIVISION = "subdivision"
    const val TRACK_INFORS = "trackInfors"
    const val LOOP_INFORS = "loopInfors"
    const val SECTION_LIST = "sectionList"
    const val SECTION = "section"
    const val PROTOCOL = "protocol"
    /**
     * An Int value, not a key; it matches the Int protocol field of the song, track and loop
     * holders.
     */
    const val CUR_PROTOCOL = 2

    // single quotes are stored doubled
    fun jsonEscape(text: String) = text.replace("'", "''")
    /**
     * Reverses jsonEscape, so it's becomes it''s and then it's again.
     */
    fun jsonUnEscape(text: String) = text.replace("''", "'")
}
