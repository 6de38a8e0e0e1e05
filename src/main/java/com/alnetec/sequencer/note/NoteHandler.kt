/*
 * Turns chord-chart choices into pitch numbers and display text. Quality keys from the chord grid
 * become HTML labels, note names become bass and root pitch numbers, and pitch numbers turn back
 * into note names with an octave. getStringForChord combines getRhythmTag and qualityString into
 * one HTML label, and getHtmlForChord hands that label to RhinoUtil.fromHtml. The class holds no
 * state, so calls may come in any order; bassToNum and rootToNum choose an octave only from the
 * previous number the caller passes in. Black keys are spelled from a "sharp" or "flat" flag
 * string, and any other flag value gives "X" or leaves the name unchanged.
 */
package com.alnetec.sequencer.note

import android.text.Spanned

import com.alnetec.sequencer.midi.RhinoUtil

import java.util.ArrayList

class NoteHandler {
    /**
     * Builds the quality-key grid as five rows of 14, 16, 16, 15 and 16 keys. Each row ends in a
     * marker that is not a chord: accent, synco, delay, slash or rest. Every key here has a case
     * in qualityString, so each cell can be labelled. New arrays are built on each call, so
     * callers may change the result.
     */
    fun chordDisplay(): ArrayList<Array<String>> {

        val susRow = arrayOf("altered", "dom_7_s4_b9b13",
                "dom_13_s4_b9", "dom_7_s4_b9", "dom_9_s4_b13", "dom_13_s4", "dom_9_s4", "dom_7_s4",
                "ma_7_s4",
                "sus4", "sus2", "po_a9", "po", "accent")
        val dominantRow = arrayOf(
                "dom_7_s9s5", "dom_7_b9s5", "dom_7_s9b5", "dom_7_b9b5",
                "dom_9_b13", "dom_9_s5", "dom_9_b5", "dom_7_s5", "dom_7_b5", "dom_13_s11", "dom_13",
                "dom_9_s11", "dom_7_s11", "dom_9", "dom_7", "synco")

        val diminishedRow = arrayOf("dom_7_s9b13", "dom_7_b9b13", "dom_7_s9s11", "dom_7_b9s11",  "dom_13_s9", "dom_13_b9", "dom_7_s9", "dom_7_b9", "mi_7_b5b13", "mi_11_b5", "mi_7_b5_a11", "mi_9_b5", "mi_7_b5", "dim_7", "dim", "delay")
        val minorRow = arrayOf("mi_13", "mi_7_a13", "mi_11", "mi_7_a11", "mi_ma9", "mi_ma7", "mi_9", "mi_7_s5", "mi_7",
                "mi_69", "mi_6", "mi_s5", "mi_a9", "mi", "slash")

        val majorRow = arrayOf("ma_13_s11", "ma_13", "ma_7_a13", "ma_9_s11", "ma_7_s11",
                "ma_9", "ma_7_s5", "ma_7_b5", "ma_7",
                "ma_69", "ma_6", "aug_a9", "aug", "ma_a9", "ma", "rest")
        
        return arrayListOf(susRow, dominantRow, diminishedRow, minorRow, majorRow)
    }

    /**
     * Maps a note name to a bass pitch from 28 to 43. C to Eb always give 36 to 39, and Ab to B
     * give 32 to 35. E to G take the higher octave only when preBassNum sits in the window just
     * below it. For example, "E" after 38 gives 40, but after 36 it gives 28, and after 45 it also
     * gives 28 because every upper window stops at 43. Any name not listed, such as a lower-case
     * name, falls back to 36.
     */
    fun bassToNum(note: String, preBassNum: Int): Int {

        val bassNum: Int

        // E, F, F#/Gb and G stay in the upper octave when the previous bass note is close to it
        when (note) {
            "C" -> bassNum = 36
            "Db", "C#" -> bassNum = 37
            "D" -> bassNum = 38
            "Eb", "D#" -> bassNum = 39
            "E" -> bassNum = if (preBassNum in 38..43) 40 else 28
            "F" -> bassNum = if (preBassNum in 39..43) 41 else 29
            "Gb", "F#" -> bassNum = if (preBassNum in 40..43) 42 else 30
            "G" -> bassNum = if (preBassNum in 41..43) 43 else 31
            "Ab", "G#" -> bassNum = 32
            "A" -> bassNum = 33
            "Bb", "A#" -> bassNum = 34
            "B" -> bassNum = 35
            else -> bassNum = 36
        }

        return bassNum
    }

    /**
     * Reuses the bass rule one octave up: preRootNum is lowered by 12 before the check and the
     * result is raised by 12, so roots fall between 40 and 55. For example, a previous root of 50
     * becomes 38, "E" then gives 40, and 52 is returned; after 48 the same note gives 40.
     */
    fun rootToNum(note: String, preRootNum: Int): Int {
        return bassToNum(note, preRootNum - 12) + 12
    }

    /**
     * Names a pitch number with its octave, placing the C of octave n at 12*(n+1). So 60 gives
     * "C4", and 61 with "flat" gives "Db4", in line with the ranges in Octave.
     */
    fun voiceToString(noteNum: Int, flagStr: String): String {
        // Numbers below 12 would give an octave of -1 or less, so they are reported as "X".
        if (noteNum < 12) {
            return "X"
        }
        val oct: Int = noteNum / 12 - 1
        // Stays "X" for a black key when flagStr is neither "sharp" nor "flat".
        var noteStr = "X"
        when (noteNum % 12) {
            0 -> noteStr = "C$oct"
            1 -> {
                if (flagStr == "sharp") {
                    noteStr = "C#$oct"
                }
                if (flagStr == "flat") {
                    noteStr = "Db$oct"
                }
            }
            2 -> noteStr = "D$oct"
            3 -> {
                if (flagStr == "sharp") {
                    noteStr = "D#$oct"
                }
                if (flagStr == "flat") {
                    noteStr = "Eb$oct"
                }
            }
            4 -> noteStr = "E$oct"
            5 -> noteStr = "F$oct"
            6 -> {
                if (flagStr == "sharp") {
                    noteStr = "F#$oct"
                }
                if (flagStr == "flat") {
                    noteStr = "Gb$oct"
                }
            }
            7 -> noteStr = "G$oct"
            8 -> {
                if (flagStr == "sharp") {
                    noteStr = "G#$oct"
                }
                if (flagStr == "flat") {
                    noteStr = "Ab$oct"
                }
            }
            9 -> noteStr = "A$oct"
            10 -> {
                if (flagStr == "sharp") {
                    noteStr = "A#$oct"
                }
                if (flagStr == "flat") {
                    noteStr = "Bb$oct"
                }
            }
            11 -> noteStr = "B$oct"
        }

        return noteStr
    }

    /**
     * Looks up the chord label as an HTML fragment, with alterations in sup and small tags;
     * getStringForChord appends it after the root. "ma" and any unknown key give the empty string,
     * so a plain major chord shows only its root. "synco" and "delay" use the same characters that
     * getRhythmTag emits for "syn8" and "del8". "nochord", "bass" and "aug_7" have labels but do
     * not appear in chordDisplay.
     */
    fun qualityString(quality: String): String {
        var qS = ""
        when (quality) {
            "rest" -> qS = "__"
            "nochord" -> qS = "NC"
            "ma" -> qS = ""
            "dom_7_b9b13" -> qS = "7<sup><small>b9b13</small></sup>"
            "dom_7_b9s11" -> qS = "7<sup><small>b9#11</small></sup>"
            "dom_7_b9b5" -> qS = "7<sup><small>b9b5</small></sup>"
            "dom_7_b9s5" -> qS = "7<sup><small>b9#5</small></sup>"
            "dom_7_s9b5" -> qS = "7<sup><small>#9b5</small></sup>"
            "dom_7_s9s5" -> qS = "7<sup><small>#9#5</small></sup>"
            "dom_7_s9b13" -> qS = "7<sup><small>#9b13</small></sup>"
            "dom_7_s9s11" -> qS = "7<sup><small>#9#11</small></sup>"
            "dom_7_s5" -> qS = "7<sup><small>#5</small></sup>"
            "dom_7_b5" -> qS = "7<sup><small>b5</small></sup>"
            "altered" -> qS = "7<small>alt</small>"
            "mi_7_b5_a11" -> qS = "m7<sup><small>b5add11</small></sup>"
            "mi_7_a11" -> qS = "m7<sup><small>add11</small></sup>"
            "mi_7_a13" -> qS = "m7<sup><small>add13</small></sup>"
            "mi_11_b5" -> qS = "m11<sup><small>b5</small></sup>"
            "mi_13" -> qS = "m13"
            "mi_11" -> qS = "m11"
            "mi_69" -> qS = "m69"
            "mi_7_b5b13" -> qS = "m7<sup><small>b5b13</small></sup>"
            "mi_7_b5" -> qS = "m7<sup><small>b5</small></sup>"
            "mi_9_b5" -> qS = "m9<sup><small>b5</small></sup>"
            "mi_s5" -> qS = "m<sup><small>+</small></sup>"
            "mi_7_s5" -> qS = "m7<sup><small>+</small></sup>"
            "mi_ma9" -> qS = "m<sup><small>M9</small></sup>"
            "mi_ma7" -> qS = "m<sup><small>M7</small></sup>"
            "mi_a9" -> qS = "m<sup><small>add9</small></sup>"
            "mi_7" -> qS = "m7"
            "mi_9" -> qS = "m9"
            "mi_6" -> qS = "m6"
            "mi" -> qS = "m"
            "ma_7_s4" -> qS = "M7<sup><small>sus4</small></sup>"
            "dim_7" -> qS = "<sup>o</sup>7"
            "dim" -> qS = "<small>dim</small>"
            "aug_a9" -> qS = "<sup>+add9</sup>"
            "aug_7" -> qS = "<sup><small>+</small></sup>7"
            "aug" -> qS = "<sup>+</sup>"
            "dom_13_s4_b9" -> qS = "13<small>sus</small><sup><small>b9</small></sup>"
            "dom_13_s4" -> qS = "13<small>sus</small>"
            "dom_7_s4_b9b13" -> qS =
                    "7<small>sus</small><sup><small>b9b13</small></sup>"
            "dom_7_s4_b9" -> qS = "7<small>sus</small><sup><small>b9</small></sup>"
            "dom_7_s4" -> qS = "7<small>sus</small>"
            "dom_9_s4_b13" -> qS = "9<small>sus</small><sup><small>b13</small></sup>"
            "dom_9_s4" -> qS = "9<small>sus</small>"
            "dom_13_b9" -> qS = "13<sup><small>b9</small></sup>"
            "dom_13_s9" -> qS = "13<sup><small>#9</small></sup>"
            "dom_13_s11" -> qS = "13<sup><small>#11</small></sup>"
            "dom_13" -> qS = "13"
            "dom_9_b5" -> qS = "9<sup><small>b5</small></sup>"
            "dom_9_s5" -> qS = "9<sup><small>#5</small></sup>"
            "dom_9_b13" -> qS = "9<sup><small>b13</small></sup>"
            "dom_9_s11" -> qS = "9<sup><small>#11</small></sup>"
            "dom_9" -> qS = "9"
            "dom_7_b9" -> qS = "7<sup><small>b9</small></sup>"
            "dom_7_s9" -> qS = "7<sup><small>#9</small></sup>"
            "dom_7_s11" -> qS = "7<sup><small>#11</small></sup>"
            "dom_7" -> qS = "7"
            "ma_7_b5" -> qS = "M7<sup><small>b5</small></sup>"
            "ma_9_s11" -> qS = "M9<sup><small>#11</small></sup>"
            "ma_13_s11" -> qS = "M13<sup><small>#11</small></sup>"
            "ma_13" -> qS = "M13"
            "ma_7_s11" -> qS = "M7<sup><small>#11</small></sup>"
            "ma_7_a13" -> qS = "M7<sup><small>add13</small></sup>"
            "ma_9" -> qS = "M9"
            "ma_a9" -> qS = "<sup><small>add9</small></sup>"
            "ma_7_s5" -> qS = "M7<sup><small>#5</small></sup>"
            "ma_7" -> qS = "M7"
            "ma_6" -> qS = "6"
            "ma_69" -> qS = "69"
            "sus4" -> qS = "<small>sus4</small>"
            "sus2" -> qS = "<small>sus2</small>"
            "po_a9" -> qS = "5<sup><small>add9</small></sup>"
            "po" -> qS = "5"
            "bass" -> qS = "bass"
            "slash" -> qS = "/"
            "accent" -> qS = "!"
            "synco" -> qS = "\u3008"
            "delay" -> qS = "\u3009"
        }

        return qS
    }

    /**
     * Raises a note name by one semitone. A natural with a black key above it is spelled from
     * flagStr, B and E step to C and F, and any sharp or flat moves to the natural above, so "Bb"
     * and "A#" both give "B". A name not listed, or a natural with an unrecognised flag, comes
     * back unchanged.
     */
    fun upHalfStep(note: String, flagStr: String): String {
        var upNote = note

        when (note) {
            "A" -> {
                if (flagStr == "sharp") {
                    upNote = "A#"
                }
                if (flagStr == "flat") {
                    upNote = "Bb"
                }
            }
            "B" -> upNote = "C"
            "C" -> {
                if (flagStr == "sharp") {
                    upNote = "C#"
                }
                if (flagStr == "flat") {
                    upNote = "Db"
                }
            }
            "D" -> {
                if (flagStr == "sharp") {
                    upNote = "D#"
                }
                if (flagStr == "flat") {
                    upNote = "Eb"
                }
            }
            "E" -> upNote = "F"
            "F" -> {
                if (flagStr == "sharp") {
                    upNote = "F#"
                }
                if (flagStr == "flat") {
                    upNote = "Gb"
                }
            }
            "G" -> {
                if (flagStr == "sharp") {
                    upNote = "G#"
                }
                if (flagStr == "flat") {
                    upNote = "Ab"
                }
            }
            "A#" -> upNote = "B"
            "C#" -> upNote = "D"
            "Ab" -> upNote = "A"
            "D#" -> upNote = "E"
            "Bb" -> upNote = "B"
            "F#" -> upNote = "G"
            "Db" -> upNote = "D"
            "G#" -> upNote = "A"
            "Eb" -> upNote = "E"
            "Gb" -> upNote = "G"
        }

        return upNote
    }

    /**
     * Lowers a note name by one semitone, mirroring upHalfStep: C and F step to B and E, and
     * accidentals drop to the natural below, so "Db" and "C#" both give "C". Unknown input is
     * returned as given.
     */
    fun downHalfStep(note: String, flagStr: String): String {
        var downNote = note

        when (note) {
            "A" -> {
                if (flagStr == "sharp") {
                    downNote = "G#"
                }
                if (flagStr == "flat") {
                    downNote = "Ab"
                }
            }
            "B" -> {
                if (flagStr == "sharp") {
                    downNote = "A#"
                }
                if (flagStr == "flat") {
                    downNote = "Bb"
                }
            }
            "C" -> downNote = "B"
            "D" -> {
                if (flagStr == "sharp") {
                    downNote = "C#"
                }
                if (flagStr == "flat") {
                    downNote = "Db"
                }
            }
            "E" -> {
                if (flagStr == "sharp") {
                    downNote = "D#"
                }
                if (flagStr == "flat") {
                    downNote = "Eb"
                }
            }
            "F" -> downNote = "E"
            "G" -> {
                if (flagStr == "sharp") {
                    downNote = "F#"
                }
                if (flagStr == "flat") {
                    downNote = "Gb"
                }
            }
            "A#" -> downNote = "A"
            "C#" -> downNote = "C"
            "Ab" -> downNote = "G"
            "D#" -> downNote = "D"
            "Bb" -> downNote = "A"
            "F#" -> downNote = "F"
            "Db" -> downNote = "C"
            "G#" -> downNote = "G"
            "Eb" -> downNote = "D"
            "Gb" -> downNote = "F"
        }

        return downNote
    }

    /**
     * Builds the HTML chord label. The rhythm/accent prefix and the root go inside big tags, the
     * quality label follows, and "/bass" is added only when the bass differs from the root. For
     * root "C", quality "dom_7", bass "E", an empty rhythm tag and dynamic "accent", the result is
     * "<big>!C</big>7/E".
     */
    fun getStringForChord(rootNote: String, chordQuality: String, bassNote: String, rhythmTag: String, dynamic: String): String {

        var analyzedString: String
        val rhyTag = getRhythmTag(rhythmTag, dynamic)
        val qualityString = qualityString(chordQuality)

        // A rest has no root, so only the prefix and the rest label are kept.
        if (chordQuality == "rest") {
            analyzedString = rhyTag + qualityString
        } else if (bassNote == rootNote) {
            analyzedString = "<big>$rhyTag$rootNote</big>$qualityString"
        } else {
            analyzedString = "<big>$rhyTag$rootNote</big>$qualityString/$bassNote"
        }

        return analyzedString
    }

    /**
     * Passes the same label through RhinoUtil.fromHtml and returns the result as a Spanned.
     */
    fun getHtmlForChord(rootNote: String, chordQuality: String, bassNote: String, rhythmTag: String, dynamic: String): Spanned {

        return RhinoUtil.fromHtml(getStringForChord(rootNote, chordQuality, bassNote, rhythmTag, dynamic))

    }

    /**
     * Turns the rhythm key into a prefix character: eighth and sixteenth syncopation and delay
     * each have their own character, and any other key adds nothing.
     */
    fun getRhythmTag(rhythmTag: String, dynamic: String): String {
        var rTag: String

        when (rhythmTag) {
            "syn8" -> rTag = "\u3008"
            "del8" -> rTag = "\u3009"
            "syn16" -> rTag = "\u300A"
            "del16" -> rTag = "\u300B"
            else -> rTag = ""
        }

        // The accent mark goes before the rhythm character; an accent with no rhythm tag gives "!"
        // alone.
        if (dynamic == "accent") {
            rTag = "!" + rTag
        }
        return rTag
    }

    /**
     * Steps the syncopation key from "" to "syn8", then to "syn16", then back to "". Any other
     * input, including a delay key, is cleared to "".
     */
    fun switchSyncoTag(rhythmTag: String): String {
        var rTag = ""

        when (rhythmTag) {
            "" -> rTag = "syn8"
            "syn8" -> rTag = "syn16"
        }
        return rTag
    }

    /**
     * Runs the same cycle for delay: "", "del8", "del16", then "". A syncopation key passed in is
     * cleared rather than converted.
     */
    fun switchDelayTag(rhythmTag: String): String {
        var rTag = ""

        when (rhythmTag) {
            "" -> rTag = "del8"
            "del8" -> rTag = "del16"
        }
        return rTag
    }
}
