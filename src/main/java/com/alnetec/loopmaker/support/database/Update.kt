/*
 * Converts one stored chord pattern string into song JSON. The pattern is parsed into a TreeMap
 * ordered by `BarComparator`, with bar:beat:tick positions as keys and chord parts as values. The
 * entry at 0:0:0 carries the song's numeric settings rather than a chord. It is removed and used
 * to build a `SongInfor`, and the remaining entries become the `chordList` object.
 */
package com.alnetec.loopmaker.support.database

import com.alnetec.loopmaker.Config
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.chaser.BarComparator
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.JsonKeys
import com.alnetec.sequencer.infor.SongInfor
import com.alnetec.sequencer.midi.DataHandler

import java.util.StringTokenizer
import java.util.TreeMap

import org.json.JSONException
import org.json.JSONObject

class Update {
    private val barComparator: BarComparator = BarComparator()
    private val dataHandler: DataHandler = DataHandler()

    fun patternJsonForProgression(pattern: String, title: String): String {
        val map = TreeMap<BarChaser, ChordInfor>(barComparator)
        // The first and last characters are dropped and the rest is split on ", ", so
        // "{0:0:0=5:2:1, 1:0:0=C:maj}" yields "0:0:0=5:2:1" and "1:0:0=C:maj".
        val inSub = pattern.substring(1, pattern.length - 1)
        val entries = inSub.split(", ")

        for (entry in entries) {
            val tokenizer = StringTokenizer(entry)
            // The first call returns the text before "=", and the second returns the text after it
            // up to any next "=".
            val positionText = tokenizer.nextToken("=")
            val chord = tokenizer.nextToken("=")
            // Fewer than three position parts or two chord parts throws here, and the exception
            // goes on to the onUpgrade caller.
            val positionParts = positionText.split(":")
            val barText = positionParts[0].trim()
            val beatText = positionParts[1].trim()
            val tickText = positionParts[2].trim()
            val chordParts = chord.split(":")
            val root = chordParts[0].trim()
            val quality = chordParts[1].trim()

            var bass = ""
            var rhythm = ""
            var dynamic = ""
            // Missing optional parts stay empty strings.
            try { bass = chordParts[2].trim() } catch (e: Exception) {}
            try { rhythm = chordParts[3].trim() } catch (e: Exception) {}
            try { dynamic = chordParts[4].trim() } catch (e: Exception) {}

            val position = BarChaser(barText.toInt(), beatText.toInt(), tickText.toInt())
            val chordInfor = ChordInfor(root, quality, bass, rhythm, dynamic)
            // Positions that the comparator finds equal overwrite each other, and the last one
            // wins.
            map[position] = chordInfor
        }

        // This lookup finds the entry through `barComparator`, not through `equals`.
        val chords = map.get(BarChaser(0,0,0))
        if (chords != null) {
            // The header's root, quality and bass must be integers. For example, "5:2:1" gives 5,
            // 2 and 1, and an empty or non-numeric part throws `NumberFormatException`.
            val mainChord = chords.root.toInt()
            val modifierChord = chords.quality.toInt()
            val inversionChord = chords.bass.toInt()

            //remove 0 ea chords so it wont'be pass in the data chord.
            map.remove(BarChaser(0,0,0))

            val si = SongInfor(JsonKeys.CUR_PROTOCOL, "song", Config.mainInst, title, "",
            "", "Rhodes EP", "v_1", 1,
            mainChord, 32, modifierChord,
            4, inversionChord, 0, 0)


            val songInforsJson = dataHandler.putSonginforToJson(si)
            val chordListJson = JSONObject()
            // Keys come from `BarChaser.toString` and values from `ChordInfor.toString`, taken in
            // comparator order.
            for((bar, chord) in map) {
                try {
                    chordListJson.put(bar.toString(), chord.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            val outerSong = JSONObject()
            try {
                outerSong.put("songInfors", songInforsJson)
                outerSong.put("chordList", chordListJson)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return outerSong.toString()

        } else {
           // A pattern without a 0:0:0 entry produces no song.
           return ""
        }

    }
}
