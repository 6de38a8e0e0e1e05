/*
 * Converts sequencer data between in-memory maps and JSON, and parses older plain-text map dumps
 * into the current JSON form. Pattern, section, chord and loop maps are TreeMaps keyed by
 * BarChaser positions parsed from "bar:beat:subBeat" keys and ordered by one shared BarComparator.
 * Song, track and loop settings pass through paired put…ToJson and get…Infor methods; the writers
 * escape text fields that the readers unescape. Legacy text goes through stringToSeqMap and
 * legacyLoopToJson, which produce a loop JSON string with "loopInfors" and "pattern" members, the
 * same shape that loopJsonPatternToMap, getIntInforFromLoop and getNameFromLoopJStr read. Drum
 * songs keyed by DrumSongChaser are then laid out on bars by summing each entry's total through
 * getSectionStartBar.
 */
package com.alnetec.sequencer.midi

import android.util.SparseArray
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.chaser.BarComparator
import com.alnetec.sequencer.chaser.DrumSongChaser
import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.infor.JsonKeys
import com.alnetec.sequencer.infor.LoopInfor
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.infor.SongInfor
import com.alnetec.sequencer.infor.TrackInfor
import com.alnetec.sequencer.note.Note
import com.alnetec.sequencer.rhythm.Subdivision
import java.util.StringTokenizer
import java.util.TreeMap
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps no state apart from the comparator, so its methods can be called in any order and any
 * number of times.
 */
class DataHandler {

    /**
     * Shared by every BarChaser-keyed TreeMap built here, so lookups such as seqMap[BarChaser(0,
     * 0, 0)] match through this comparator rather than through equals.
     */
    private val barComparator = BarComparator()

    /**
     * Writes each bar position as a key whose value is the string form of a nested object mapping
     * input indexes to PlayInfor.toString(). The nested object is stored as a string, not as a
     * JSON object, and patternJsonToMap parses it back with JSONObject(getString(key)). Key text
     * comes from BarChaser.toString(), so a round trip needs that to yield the "bar:beat:subBeat"
     * form the reader splits.
     */
    fun patternMapToJson(pattern: TreeMap<BarChaser, SparseArray<PlayInfor>>): JSONObject {
        val patternJObj = JSONObject()

        pattern.entries.forEach { entry ->

            val jkey = entry.key.toString()

            val playSet = JSONObject()
            // The SparseArray is walked by position: keyAt(i) gives the index, which is then
            // looked up again to fetch its PlayInfor.
            for (i in 0 until entry.value.size()) {
                val inputKey = entry.value.keyAt(i)
                val playInfor = entry.value[inputKey]
                // A failed put only loses that one index; the rest of the bar is still written.
                try {
                    playSet.put(inputKey.toString(), playInfor.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            try {
                patternJObj.put(jkey, playSet.toString())
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return patternJObj
    }

    /**
     * Expects the loop JSON shape produced by legacyLoopToJson. A missing "pattern" member or
     * unparsable text throws JSONException to the caller.
     */
    @Throws(JSONException::class)
    fun loopJsonPatternToMap(loopJStr: String): TreeMap<BarChaser, SparseArray<PlayInfor>> {
        val loopJObj = JSONObject(loopJStr)
        return patternJsonToMap(loopJObj.getJSONObject("pattern"))
    }

    /**
     * Inverse of patternMapToJson. Example: key "3:2:0" with value "{\"1\":\"100:240:0:0:0:4\"}"
     * gives BarChaser(3, 2, 0), mapped to index 1 with PlayInfor(100, 240, 0, 0, 0, 4).
     */
    fun patternJsonToMap(patternJObj: JSONObject): TreeMap<BarChaser, SparseArray<PlayInfor>> {

        val pattern = TreeMap<BarChaser, SparseArray<PlayInfor>>(barComparator)

        val keys = patternJObj.keys()
        while (keys.hasNext()) {
            val key = keys.next()

            // Key parsing is not guarded here. A key with fewer than three colon parts, or with a
            // part that is not a number, throws IndexOutOfBoundsException or NumberFormatException
            // out of this method.
            val keyParts = key.split(":")
            val bar = keyParts[0].trim().toInt()
            val beat = keyParts[1].trim().toInt()
            val subBeat = keyParts[2].trim().toInt()
            val barChaser = BarChaser(bar, beat, subBeat)

            // If the value is not a JSON object, the error is printed and the bar still gets an
            // empty SparseArray.
            var playJobj: JSONObject? = null
            try {
                playJobj = JSONObject(patternJObj.getString(key))
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val inforList = SparseArray<PlayInfor>()

            if (playJobj != null) {
                val playJObjKeys = playJobj.keys()
                while (playJObjKeys.hasNext()) {
                    val jKey = playJObjKeys.next()

                    // Index keys must be integer text or toInt throws. A play value with fewer
                    // than six colon-separated integers also throws.
                    val index = jKey.toInt()

                    var sPlayInfor: String? = null
                    try {
                        sPlayInfor = playJobj.getString(jKey)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    if (sPlayInfor != null) {
                        val playInforParts = sPlayInfor.split(":")
                        val velocity = playInforParts[0].trim().toInt()
                        val duration = playInforParts[1].trim().toInt()
                        val start = playInforParts[2].trim().toInt()
                        val end = playInforParts[3].trim().toInt()
                        val tech = playInforParts[4].trim().toInt()
                        val octave = playInforParts[5].trim().toInt()
                        inforList.put(index, PlayInfor(velocity, duration, start, end, tech, octave))
                    }
                }
            }
            // Keys that compare equal under barComparator overwrite each other, and the last one
            // read wins.
            pattern.put(barChaser, inforList)
        }
        return pattern
    }

    /**
     * Null input gives an empty map. A value that cannot be read as a string stays "" but its key
     * is still added; malformed keys throw as in patternJsonToMap.
     */
    fun sectionListJsonToMap(sectionJObj: JSONObject?): TreeMap<BarChaser, String> {

        val sectionSet = TreeMap<BarChaser, String>(barComparator)

        if (sectionJObj == null) return sectionSet

        val keys = sectionJObj.keys()
        while (keys.hasNext()) {
            val key = keys.next()

            var value = ""
            try {
                value = sectionJObj.getString(key)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val keyParts = key.split(":")
            val bar = keyParts[0].trim().toInt()
            val beat = keyParts[1].trim().toInt()
            val subBeat = keyParts[2].trim().toInt()
            val barChaser = BarChaser(bar, beat, subBeat)

            sectionSet.put(barChaser, value)
        }
        return sectionSet
    }

    /**
     * More lenient than the other list readers: empty keys, empty values, keys with fewer than
     * three parts and any value that fails to parse are skipped rather than thrown. Example:
     * "2:1:0" -> "G:dom_7:G:r1" gives ChordInfor("G", "dom_7", "G", "r1", "").
     */
    fun chordListJsonToMap(chordJObj: JSONObject?): TreeMap<BarChaser, ChordInfor> {
        val chordList = TreeMap<BarChaser, ChordInfor>(barComparator)

        if (chordJObj == null) return chordList

        val keys = chordJObj.keys()

        while (keys.hasNext()) {
            val key = keys.next()
            if (key == null || key.isEmpty()) continue

            val chordInStr = chordJObj.optString(key, "")
            if (chordInStr == null || chordInStr.isEmpty()) continue

            try {
                val keyParts = key.split(":")
                if (keyParts.size < 3) continue

                val bar = keyParts[0].trim().toInt()
                val beat = keyParts[1].trim().toInt()
                val subBeat = keyParts[2].trim().toInt()
                val barChaser = BarChaser(bar, beat, subBeat)

                val chordParts = chordInStr.split(":")
                val root = chordParts[0].trim()
                val quality = chordParts[1].trim()
                val bass = chordParts[2].trim()

                // The chord value needs at least root, quality and bass; rhythm and dynamic are
                // optional.
                val rhythm = if (chordParts.size > 3) chordParts[3].trim() else ""
                val dynamic = if (chordParts.size > 4) chordParts[4].trim() else ""

                val chordInfor = ChordInfor(root, quality, bass, rhythm, dynamic)
                chordList.put(barChaser, chordInfor)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return chordList
    }

    /**
     * Same rules as sectionListJsonToMap. Each value is kept as raw text, such as a loop JSON
     * string.
     */
    fun loopListJsonToMap(loopJObj: JSONObject?): TreeMap<BarChaser, String> {
        val loopList = TreeMap<BarChaser, String>(barComparator)

        if (loopJObj == null) return loopList

        val keys = loopJObj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            var value = ""

            try {
                value = loopJObj.getString(key)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val keyParts = key.split(":")
            val bar = keyParts[0].trim().toInt()
            val beat = keyParts[1].trim().toInt()
            val subBeat = keyParts[2].trim().toInt()
            val barChaser = BarChaser(bar, beat, subBeat)

            loopList.put(barChaser, value)
        }
        return loopList
    }

    /**
     * Always writes JsonKeys.CUR_PROTOCOL as protocol and Sequencer.mainInst as instrument,
     * whatever songInfor holds. Only title, category and style pass through jsonEscape, matching
     * the unescaping in getSongInfor. All puts share one try, so an exception skips the keys after
     * it and the partial object is still returned.
     */
    fun putSonginforToJson(songInfor: SongInfor): JSONObject {

        val inforObj = JSONObject()

        try {
            inforObj.put("protocol", JsonKeys.CUR_PROTOCOL)
            inforObj.put("type", "song")
            inforObj.put("instrument", Sequencer.mainInst)
            inforObj.put("title", JsonKeys.jsonEscape(songInfor.title))
            inforObj.put("category", JsonKeys.jsonEscape(songInfor.category))
            inforObj.put("style", JsonKeys.jsonEscape(songInfor.style))
            inforObj.put("soundFont", songInfor.soundFont)
            inforObj.put("masterView", songInfor.masterView)
            inforObj.put("startBar", songInfor.startBar)
            inforObj.put("repeatBar", songInfor.repeatBar)
            inforObj.put("tableBar", songInfor.tableBar)

            inforObj.put("beatNum", songInfor.beatNum)
            inforObj.put("beatVal", songInfor.beatVal)
            inforObj.put("bpm", songInfor.bpm)
            inforObj.put("swing", songInfor.swing)
            inforObj.put("human", songInfor.human)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return inforObj
    }

    /**
     * Every field has a default, so an empty object still yields a full SongInfor. Example: {}
     * gives protocol 0, type "song", startBar 1, repeatBar 4, tableBar 4, 4/4 time and bpm 120.
     */
    fun getSongInfor(inforJson: JSONObject): SongInfor {

        val protocol = inforJson.optInt("protocol", 0)
        val type = inforJson.optString("type", "song")
        val instrument = inforJson.optString("instrument", Sequencer.mainInst)

        val title = JsonKeys.jsonUnEscape(inforJson.optString("title", ""))
        val category = JsonKeys.jsonUnEscape(inforJson.optString("category", ""))
        val style = JsonKeys.jsonUnEscape(inforJson.optString("style", ""))

        val soundFont = inforJson.optString("soundFont", Sequencer.soundFont)
        // The sound font name read, or the Sequencer default, is passed through
        // RhinoUtil.checkSoundFont before use.
        val soundFontChecked = RhinoUtil.checkSoundFont(soundFont)

        val masterView = inforJson.optString("masterView", "v_1")

        val startBar = inforJson.optInt("startBar", 1)
        val repeatBar = inforJson.optInt("repeatBar", 4)
        // A missing tableBar defaults to repeatBar rounded up. For example, repeatBar 6 gives
        // tableBar 8 unless the file sets one.
        val stdTableBar = getTableBar(repeatBar)
        val tableBar = inforJson.optInt("tableBar", stdTableBar)
        val beatNum = inforJson.optInt("beatNum", 4)
        val beatVal = inforJson.optInt("beatVal", 4)

        // older files stored the tempo under "BPM"
        val bpm = inforJson.optInt("bpm", inforJson.optInt("BPM", 120))

        val swing = inforJson.optInt("swing", 0)
        val human = inforJson.optInt("human", 0)

        return SongInfor(
            protocol,
            type,
            instrument,
            title,
            category,
            style,
            soundFontChecked,
            masterView,
            startBar,
            repeatBar,
            tableBar,
            beatNum,
            beatVal,
            bpm,
            swing,
            human
        )
    }

    // rounds up to the next multiple of 4
    private fun getTableBar(repeatBar: Int): Int {
        // Example: 5 gives (1 + 1) * 4 = 8, while 8 stays 8 and 0 stays 0. With Kotlin's
        // truncating division, -3 gives (0 + 1) * 4 = 4.
        return if (repeatBar % 4 != 0)
            (repeatBar / 4 + 1) * 4
        else repeatBar
    }

    /**
     * Same pattern as putSonginforToJson, writing type "track" and escaping category, style,
     * section and loopName. No instrument or sound font is stored for a track.
     */
    fun putTrackinforToJson(trackInfor: TrackInfor): JSONObject {

        val trackinforObj = JSONObject()

        try {
            trackinforObj.put("protocol", JsonKeys.CUR_PROTOCOL)
            trackinforObj.put("type", "track")
            trackinforObj.put("category", JsonKeys.jsonEscape(trackInfor.category))
            trackinforObj.put("style", JsonKeys.jsonEscape(trackInfor.style))
            trackinforObj.put("section", JsonKeys.jsonEscape(trackInfor.section))
            trackinforObj.put("loopName", JsonKeys.jsonEscape(trackInfor.loopName))
            trackinforObj.put("sampleChord", trackInfor.sampleChord)
            trackinforObj.put("sampleBar", trackInfor.sampleBar)
            trackinforObj.put("beatNum", trackInfor.beatNum)
            trackinforObj.put("beatVal", trackInfor.beatVal)
            trackinforObj.put("bpm", trackInfor.bpm)
            trackinforObj.put("subdivision", trackInfor.subdivision)
            trackinforObj.put("swing", trackInfor.swing)
            trackinforObj.put("human", trackInfor.human)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return trackinforObj
    }

    /**
     * Defaults match getLoopInfor: sampleChord "C:ma:C", sampleBar 1, 4/4 time and bpm 120 with
     * the "BPM" fallback. Text fields are unescaped to pair with putTrackinforToJson.
     */
    fun getTrackInfor(inforJson: JSONObject): TrackInfor {

        val protocol = inforJson.optInt("protocol", 0)
        val type = inforJson.optString("type", "loop")

        val category = JsonKeys.jsonUnEscape(inforJson.optString("category", ""))
        val style = JsonKeys.jsonUnEscape(inforJson.optString("style", ""))
        val section = JsonKeys.jsonUnEscape(inforJson.optString("section", ""))
        val loopName = JsonKeys.jsonUnEscape(inforJson.optString("loopName", ""))
        val sampleChord = inforJson.optString("sampleChord", "C:ma:C")
        val sampleBar = inforJson.optInt("sampleBar", 1)
        val beatNum = inforJson.optInt("beatNum", 4)
        val beatVal = inforJson.optInt("beatVal", 4)

        val bpm = inforJson.optInt("bpm", inforJson.optInt("BPM", 120))

        // "subdivision" is tried first, then "subDivision", then Subdivision.sixteen.
        val subdivision = inforJson.optInt("subdivision", inforJson.optInt("subDivision", Subdivision.sixteen))

        val swing = inforJson.optInt("swing", 0)
        val human = inforJson.optInt("human", 0)

        return TrackInfor(
            protocol,
            type,
            category,
            style,
            section,
            loopName,
            sampleChord,
            sampleBar,
            beatNum,
            beatVal,
            bpm,
            subdivision,
            swing,
            human
        )
    }

    /**
     * Loop counterpart of putSonginforToJson. Unlike the song writer, it takes instrument from
     * loopInfor, and it adds voicing and topNote. legacyLoopToJson uses it to build the
     * "loopInfors" member.
     */
    fun putLoopinforToJson(loopInfor: LoopInfor): JSONObject {

        val loopInforObj = JSONObject()

        try {
            loopInforObj.put("protocol", JsonKeys.CUR_PROTOCOL)
            loopInforObj.put("type", "loop")
            loopInforObj.put("instrument", loopInfor.instrument)
            loopInforObj.put("category", JsonKeys.jsonEscape(loopInfor.category))
            loopInforObj.put("style", JsonKeys.jsonEscape(loopInfor.style))
            loopInforObj.put("section", JsonKeys.jsonEscape(loopInfor.section))
            loopInforObj.put("loopName", JsonKeys.jsonEscape(loopInfor.loopName))

            loopInforObj.put("soundFont", loopInfor.soundFont)
            loopInforObj.put("sampleChord", loopInfor.sampleChord)
            loopInforObj.put("sampleBar", loopInfor.sampleBar)
            loopInforObj.put("beatNum", loopInfor.beatNum)
            loopInforObj.put("beatVal", loopInfor.beatVal)
            loopInforObj.put("bpm", loopInfor.bpm)

            loopInforObj.put("subdivision", loopInfor.subdivision)
            loopInforObj.put("swing", loopInfor.swing)
            loopInforObj.put("human", loopInfor.human)
            loopInforObj.put("voicing", loopInfor.voicing)
            loopInforObj.put("topNote", loopInfor.topNote)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return loopInforObj
    }

    /**
     * Every key is optional: topNote falls back to Note.G_4 and voicing to 0. The sound font is
     * passed through RhinoUtil.checkSoundFont as in getSongInfor.
     */
    fun getLoopInfor(inforJson: JSONObject): LoopInfor {

        val protocol = inforJson.optInt("protocol", 0)
        val type = inforJson.optString("type", "loop")
        val instrument = inforJson.optString("instrument", Sequencer.mainInst)
        val category = JsonKeys.jsonUnEscape(inforJson.optString("category", ""))
        val style = JsonKeys.jsonUnEscape(inforJson.optString("style", ""))
        val section = JsonKeys.jsonUnEscape(inforJson.optString("section", ""))
        val loopName = JsonKeys.jsonUnEscape(inforJson.optString("loopName", ""))

        val soundFont = inforJson.optString("soundFont", Sequencer.soundFont)
        val soundFontChecked = RhinoUtil.checkSoundFont(soundFont)

        val sampleChord = inforJson.optString("sampleChord", "C:ma:C")
        val sampleBar = inforJson.optInt("sampleBar", 1)
        val beatNum = inforJson.optInt("beatNum", 4)
        val beatVal = inforJson.optInt("beatVal", 4)

        val bpm = inforJson.optInt("bpm", inforJson.optInt("BPM", 120))

        val subdivision = inforJson.optInt("subdivision", inforJson.optInt("subDivision", Subdivision.sixteen))

        val swing = inforJson.optInt("swing", 0)
        val human = inforJson.optInt("human", 0)
        val voicing = inforJson.optInt("voicing", 0)
        val topNote = inforJson.optInt("topNote", Note.G_4)

        return LoopInfor(
            protocol,
            type,
            instrument,
            category,
            style,
            section,
            loopName,
            soundFontChecked,
            sampleChord,
            sampleBar,
            beatNum,
            beatVal,
            bpm,
            subdivision,
            swing,
            human,
            voicing,
            topNote
        )
    }

    /**
     * Parses the whole loop string on each call and reads one value from its "loopInfors" object.
     * Only voicing, topNote, sampleBar, subdivision and beatNum are recognised, each with its own
     * default. Any other key, unparsable text or a missing "loopInfors" gives 0, the same result a
     * stored 0 would give.
     */
    fun getIntInforFromLoop(loopJStr: String, jsonKeys: String): Int {

        try {
            val loopJObj = JSONObject(loopJStr)
            val infoJobj = loopJObj.getJSONObject("loopInfors")
            when (jsonKeys) {
                "voicing" -> return infoJobj.optInt(jsonKeys, 0)
                "topNote" -> return infoJobj.optInt(jsonKeys, Note.C_5)
                "sampleBar" -> return infoJobj.optInt(jsonKeys, 1)
                "subdivision" -> return infoJobj.optInt(jsonKeys, infoJobj.optInt("subDivision", Subdivision.sixteen))
                "beatNum" -> return infoJobj.optInt(jsonKeys, 4)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return 0
    }

    /**
     * The instrument argument only chooses the source object: "all" reads "trackInfors", and any
     * other value reads "loopInfors". The value is unescaped; a missing member or key is printed
     * and gives "".
     */
    fun getNameFromLoopJStr(loopJStr: String, jsonKeys: String, instrument: String): String {

        try {
            val loopJObj = JSONObject(loopJStr)

            if (instrument != "all") {
                val infoJobj = loopJObj.getJSONObject("loopInfors")
                return JsonKeys.jsonUnEscape(infoJobj.getString(jsonKeys))
            } else {
                val infoJobj = loopJObj.getJSONObject("trackInfors")
                return JsonKeys.jsonUnEscape(infoJobj.getString(jsonKeys))
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * Parses a legacy text dump of a pattern map, shaped like {1:1:0={0=100:240:..., 1=...},
     * 2:1:0={...}}, into the same map form that patternJsonToMap returns. Bars are split on "},",
     * and each bar's key before "=" is stripped of stray brackets by filterData before toInt.
     */
    private fun stringToSeqMap(pattern: String): TreeMap<BarChaser, SparseArray<PlayInfor>> {

        val seqMap = TreeMap<BarChaser, SparseArray<PlayInfor>>(barComparator)

        val l = pattern.lastIndexOf("}")
        val trimmed = pattern.trim()
        // Dropping the first character, and everything from just before the last "}", removes the
        // outer brace pair together with the closing brace of the final bar. Every bar chunk then
        // lacks its own "}", just as the split on "}," leaves the others.
        val substring = trimmed.substring(1, l - 1)
        val barValList = substring.split("},")

        for (barVal in barValList) {
            val barKey = barVal.substring(0, barVal.indexOf("="))
            val barKeyIntArray = barKey.split(":")

            val bar = filterData(barKeyIntArray[0].trim()).toInt()
            val beat = filterData(barKeyIntArray[1].trim()).toInt()
            val subBeat = filterData(barKeyIntArray[2].trim()).toInt()
            val barChaser = BarChaser(bar, beat, subBeat)

            // Skips the "=" and the opening "{", leaving "index=fields, index=fields".
            val intStr = barVal.substring(barVal.indexOf("=") + 2)
            val stringKeyVal = intStr.split(",")


            val pInfoList = SparseArray<PlayInfor>()
            for (splitVal in stringKeyVal) {

                val splitVal = splitVal.trim()

                // nextToken("=") returns the text before and after the first "=". An item without
                // "=" throws NoSuchElementException, which is not caught here.
                val tokenizer = StringTokenizer(splitVal)
                val stringKey = tokenizer.nextToken("=")
                val stringVal = tokenizer.nextToken("=")

                val inputKey = stringKey.toInt()

                // missing or malformed fields default to 0
                val inputVal = stringVal.split(":")
                var velocity = 0
                try {
                    velocity = filterData(inputVal[0].trim()).toInt()
                } catch (e: Exception) {
                }
                var duration = 0
                try {
                    duration = filterData(inputVal[1].trim()).toInt()
                } catch (e: Exception) {
                }
                var pitch = 0
                try {
                    pitch = filterData(inputVal[2].trim()).toInt()
                } catch (e: Exception) {
                }
                var startRoot = 0
                try {
                    startRoot = filterData(inputVal[3].trim()).toInt()
                } catch (e: Exception) {
                }
                var endRoot = 0
                try {
                    endRoot = filterData(inputVal[4].trim()).toInt()
                } catch (e: Exception) {
                }
                var sufix = 0
                try {
                    sufix = filterData(inputVal[5].trim()).toInt()
                } catch (e: Exception) {
                }
                // Fields are passed by position. Example: "0=100:240:60" gives PlayInfor(100, 240,
                // 60, 0, 0, 0) at index 0.
                pInfoList.put(inputKey, PlayInfor(velocity, duration, pitch, startRoot, endRoot, sufix))
            }

            seqMap.put(barChaser, pInfoList)
        }
        return seqMap
    }

    /**
     * Reads a legacy chord map text such as {1:1:0=C:ma:C, 2:1:0=G:mi:G}: the first and last
     * characters are dropped and entries are split on ",". Text shorter than two characters makes
     * substring throw out of the method, while a bad entry is printed and skipped.
     */
    fun stringToChordMap(chordMapStr: String): TreeMap<BarChaser, ChordInfor> {

        val chordMap = TreeMap<BarChaser, ChordInfor>(barComparator)
        val chordListStr = chordMapStr.substring(1, chordMapStr.length - 1)
        val chordList = chordListStr.split(",")

        for (chordStr in chordList) {
            val trimmedEntry = chordStr.trim()
            try {
                // An entry without "=", such as the one empty entry of "{}", is skipped here.
                val tokenizer = StringTokenizer(trimmedEntry)
                val barStr = tokenizer.nextToken("=")
                val chordValueStr = tokenizer.nextToken("=")
                val barArray = barStr.split(":")
                val bar = barArray[0].trim().toInt()
                val beat = barArray[1].trim().toInt()
                val subBeat = barArray[2].trim().toInt()
                val chaser = BarChaser(bar, beat, subBeat)

                val chordParts = chordValueStr.split(":")

                val root = chordParts[0].trim()
                val quality = chordParts[1].trim()

                // Only the root and quality fields are required; bass, rhythm and dynamic fall
                // back to empty strings.
                val bass = if (chordParts.size > 2) chordParts[2].trim() else ""
                val rhythm = if (chordParts.size > 3) chordParts[3].trim() else ""
                val dynamic = if (chordParts.size > 4) chordParts[4].trim() else ""
                val chordInfor = ChordInfor(
                    root,
                    quality,
                    bass,
                    rhythm,
                    dynamic
                )

                chordMap.put(chaser, chordInfor)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        return chordMap

    }

    /**
     * Text of five characters or fewer is treated as empty. Entries are split on "#,". In each
     * entry, the key comes before the first "=" and the loop text lies between that "=" and the
     * first "#". The rest, with any "#" removed, gives two ":"-separated tokens that are passed to
     * legacyLoopToJson after the loop text. A missing "=" or "#" makes substring throw out of the
     * method.
     */
    fun stringToLoopListMap(loopListMapStr: String): TreeMap<BarChaser, String> {
        val loopMap = TreeMap<BarChaser, String>(barComparator)
        if (loopListMapStr.length > 5) {
            val loopListStr = loopListMapStr.substring(1, loopListMapStr.length - 1)
            val loopList = loopListStr.split("#,")

            for (loopStr in loopList) {

                val indexEqual = loopStr.indexOf("=")
                val indexHash = loopStr.indexOf("#")

                val barStr = loopStr.substring(0, indexEqual)
                val bar = barStr.trim()

                val loopName = loopStr.substring(indexEqual + 1, indexHash)
                val loop = loopName.trim()

                val tChord = loopStr.substring(indexHash + 1, loopStr.length).trim().replace("#", "")
                val tokenizer = StringTokenizer(tChord)

                val chord = tokenizer.nextToken(":")
                val soundFont = tokenizer.nextToken(":")

                val barParts = bar.split(":")
                val barNum = barParts[0].trim().toInt()
                val beat = barParts[1].trim().toInt()
                val subBeat = barParts[2].trim().toInt()
                val barChaser = BarChaser(barNum, beat, subBeat)

                loopMap.put(barChaser, legacyLoopToJson(loop, chord, soundFont))
            }
        }
        return loopMap
    }

    /**
     * Converts one legacy loop text into a loop JSON string of the current format, {"loopInfors":
     * …, "pattern": …}. Bar 0:0:0 must exist and hold entries at indexes 0 and 1; otherwise the !!
     * or the SparseArray lookup fails with NullPointerException.
     */
    private fun legacyLoopToJson(legacyLoop: String, loopName: String, soundFont: String): String {

        val soundFontChecked = RhinoUtil.checkSoundFont(soundFont)

        val seqMap = stringToSeqMap(legacyLoop)

        // bar 0:0:0 of a legacy loop holds its settings instead of notes
        val inforDataList = seqMap[BarChaser(0, 0, 0)]!!
        val chordPlayNum = inforDataList[0].velocity
        val chordDur = inforDataList[0].duration

        val rootNoteNum = inforDataList[0].start
        val bassPlayNum = inforDataList[1].velocity
        val bassDur = inforDataList[1].duration
        val bassNoteNum = inforDataList[1].start
        val bassReverse = inforDataList[1].end

        // The end value of entry 1 selects the chord text through intToChord; for example, 2 gives
        // "C:mi:C".
        val chord = intToChord(bassReverse)

        var beats = 4

        // The settings bar is removed before serialising so that it is not written into "pattern".
        seqMap.remove(BarChaser(0, 0, 0))

        var category = ""
        var strStyle = ""
        var strType = ""
        val jObj = JSONObject()
        // Category, style and section are left empty. The remaining constructor slots are filled
        // by position from the settings read above.
        val loopInforObj = LoopInfor(
            JsonKeys.CUR_PROTOCOL,
            "loop",
            Sequencer.mainInst,
            category,
            strStyle,
            strType,
            loopName,
            soundFontChecked,
            chord,
            chordPlayNum,
            chordDur,
            beats,
            rootNoteNum,
            bassPlayNum,
            bassDur,
            bassNoteNum,
            0,
            67
        )
        val loopInforJobj = putLoopinforToJson(loopInforObj)
        // Serialised through the same writers the current format uses, so loopJsonPatternToMap and
        // getLoopInfor can read the result back.
        val patternJobj = patternMapToJson(seqMap)

        try {
            jObj.put("loopInfors", loopInforJobj)
            jObj.put("pattern", patternJobj)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jObj.toString()

    }

    /**
     * Strips braces, brackets, colons and commas so that stray delimiters left by the legacy
     * splits do not break toInt; for example, "{12" becomes "12". Because colons are removed too,
     * it must be applied after splitting on ":".
     */
    fun filterData(string: String): String {
        return string.replace("{", "").replace("}", "")
            .replace("[", "").replace("]", "").replace(":", "").replace(",", "")
    }

    /**
     * Accepts exactly the four strings v_1, v_4, v_8 and v_16, compared case-sensitively. v_1 is
     * also the default in getSongInfor.
     */
    fun checkMasterView(str: String): Boolean {

        return str == "v_1"
            || str == "v_4"
            || str == "v_8"
            || str == "v_16"

    }

    /**
     * Parses a legacy drum song text in which each entry starts with a bracketed key of five colon
     * parts: bar, section, repeat, loop name and sound font. Starting at index 2 drops the first
     * two characters, and entries are split on ", [". The loop text begins after the "]" and the
     * one character that follows it, and each loop is converted through legacyLoopToJson, so that
     * method's preconditions apply to every entry. The map uses DrumSongChaser's natural ordering.
     */
    fun stringToSongMap(mapStr: String): TreeMap<DrumSongChaser, String> {

        val drumList = TreeMap<DrumSongChaser, String>()

        val lastPosi = mapStr.lastIndexOf("}")
        val strTrimmed = mapStr.trim()
        val barChasersLoops = strTrimmed.substring(2, lastPosi)

        val eachDrumList = barChasersLoops.split(", \\[")

        var indexRBracket: Int
        var strBarKey: String
        var barStrArray: List<String>
        var bar: Int
        var section: String
        var repeat: Int
        var loopName: String
        var soundFont: String

        var chaser: DrumSongChaser
        var mPlayedLoop: String
        var loopJStr: String

        for (eachDrum in eachDrumList) {
            indexRBracket = eachDrum.indexOf("]")
            strBarKey = eachDrum.substring(0, indexRBracket)
            barStrArray = strBarKey.trim().split(":")
            bar = filterData(barStrArray[0]).toInt()
            section = filterData(barStrArray[1])
            repeat = filterData(barStrArray[2]).toInt()
            loopName = filterData(barStrArray[3])
            soundFont = filterData(barStrArray[4])

            chaser = DrumSongChaser(bar, section, repeat)

            mPlayedLoop = eachDrum.substring(indexRBracket + 2)
            loopJStr = legacyLoopToJson(mPlayedLoop.trim(), loopName, soundFont)
            drumList[chaser] = loopJStr
        }
        return drumList
    }

    /**
     * The key form is "bar:section:repeat", with section kept as text. Values are stored as the
     * original strings, and the JSONObject built during the check is discarded.
     */
    fun legacyDrumSongJsonToMap(loopJObj: JSONObject): TreeMap<DrumSongChaser, String> {

        val drumSongMap = TreeMap<DrumSongChaser, String>()

        val keys = loopJObj.keys()
        var bar: Int
        var section: String
        var repeat: Int
        var chaser: DrumSongChaser
        while (keys.hasNext()) {
            val key = keys.next()
            var value = ""

            try {
                // Each value must be a loop's JSON; one that is not fails the whole song.
                value = loopJObj.getString(key)
                JSONObject(value)
            } catch (e: JSONException) {
                e.printStackTrace()
                throw e
            }

            val keyParts = key.split(":")
            bar = keyParts[0].trim().toInt()
            section = keyParts[1].trim()
            repeat = keyParts[2].trim().toInt()
            chaser = DrumSongChaser(bar, section, repeat)

            drumSongMap[chaser] = value
        }
        return drumSongMap
    }

    /**
     * Sums the totals of every entry before the last entry's position, then adds the last total
     * minus one, giving the last bar of the song. Example: totals 4, 8 and 4 with the last entry
     * at position 2 give 1 + 4 + 8 + 4 - 1 = 16. An empty map makes lastKey throw
     * NoSuchElementException.
     */
    fun legacyCalTableBar(drumLoopList: TreeMap<DrumSongChaser, String>): Int {
        val positionBars = drumLoopList.lastKey().position
        val barChasers = ArrayList(drumLoopList.keys)
        val sectionPosBar = getSectionStartBar(positionBars, barChasers)
        return sectionPosBar + drumLoopList.lastKey().total - 1
    }

    /**
     * Places each drum entry's section name at beat 1, sub-beat 0 of the bar where that entry
     * starts. Entries with an empty section are left out, and entries that start on the same bar
     * overwrite one another.
     */
    fun legacyDrumSectionList(drumLoopList: TreeMap<DrumSongChaser, String>): TreeMap<BarChaser, String> {

        val barChasers = ArrayList(drumLoopList.keys)
        val sectionList = TreeMap<BarChaser, String>(barComparator)

        for ((drumKey) in drumLoopList) {
            val sectionPosBar = getSectionStartBar(drumKey.position, barChasers)
            val barChaser = BarChaser(sectionPosBar, 1, 0)
            val section = drumKey.section
            if (section.isNotEmpty()) sectionList[barChaser] = section
        }
        return sectionList
    }

    /**
     * Uses the same bar placement as legacyDrumSectionList but keeps every entry's loop JSON; with
     * totals 4 and 8, the loops land on bars 1 and 5.
     */
    fun legacyDrumLoopList(drumLoopList: TreeMap<DrumSongChaser, String>): TreeMap<BarChaser, String> {
        val barChasers = ArrayList(drumLoopList.keys)
        val loopList = TreeMap<BarChaser, String>(barComparator)
        for ((drumKey, loopJStr) in drumLoopList) {
            val sectionPosBar = getSectionStartBar(drumKey.position, barChasers)
            val barChaser = BarChaser(sectionPosBar, 1, 0)
            loopList[barChaser] = loopJStr
        }
        return loopList
    }

    /**
     * Computes the same value as legacyCalTableBar, taking the last element of the key list
     * instead of lastKey(). An empty map throws NoSuchElementException from last().
     */
    fun legacyDrumFinalBar(drumLoopList: TreeMap<DrumSongChaser, String>): Int {

        val barChasers = ArrayList(drumLoopList.keys)
        val lastChaser = barChasers.last()
        val sectionPosBar = getSectionStartBar(lastChaser.position, barChasers)
        return sectionPosBar + lastChaser.total - 1
    }

    // first bar of the section at the given position, counting bars from 1
    private fun getSectionStartBar(position: Int, drumChasers: ArrayList<DrumSongChaser>): Int {
        // position is used as an index into the sorted key list, so it must be below the list
        // size; position 0 gives bar 1.
        var sectionStartBar = 1
        for (i in 0 until position) {
            sectionStartBar += drumChasers[i].total
        }
        return sectionStartBar
    }

    /**
     * Codes 0 and 1, and any unlisted value, give the major chord text; only 2 and 3 select other
     * chords.
     */
    private fun intToChord(chordInt: Int): String {
        when (chordInt) {
            0, 1 -> return "C:ma:C"
            2 -> return "C:mi:C"
            3 -> return "C:dom_7:C"
        }
        return "C:ma:C"
    }


}
