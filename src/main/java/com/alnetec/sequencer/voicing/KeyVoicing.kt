package com.alnetec.sequencer.voicing

import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.note.NoteHandler
import com.alnetec.sequencer.note.Octave

class KeyVoicing{
    private var oldBassNum:Int = 0
    private val chordVoicing = ChordVoicing()
    private var oldChordSet = intArrayOf(0,0,0,0,0)
    val noteHandler:NoteHandler = NoteHandler()

    companion object {

        const val VO_3_CLOSE    = 0
        const val VO_3_OPEN     = 1
        const val VO_4_CLOSE    = 5
        const val VO_4_DROP_2   = 6
        const val VO_4_DROP_3   = 7
        const val VO_4_DROP_2_4 = 8
        const val VO_5_PAD      = 10

        const val v1 = 4
        const val v2 = 3
        const val v3 = 2
        const val v4 = 1

        const val OPEN = 100
        const val CLOSE = 101

        const val DROP_2 = 105
        const val DROP_3 = 106
        const val DROP_2_4 = 107
        const val MUTE = -100
        const val JAZZ_COMPING = 15
        // set voicing count
        const val COUNT = 5

        //voicing to string
        fun keyToStr(voicing: Int): String = when(voicing){
            KeyVoicing.VO_3_CLOSE -> "3 Close"
            KeyVoicing.VO_3_OPEN -> "3 Open"
            KeyVoicing.VO_4_CLOSE -> "4 Close"
            KeyVoicing.VO_4_DROP_2 -> "4 Drop2"
            KeyVoicing.VO_4_DROP_3 -> "4 Drop3"
            KeyVoicing.VO_4_DROP_2_4 -> "4 Drop2&4"
            KeyVoicing.VO_5_PAD -> "5 Pad"
            KeyVoicing.JAZZ_COMPING -> "Jazz"
            else -> ""

        }
    }
    //input chord info
    //output chord voicing
    fun dispatchVoicing(chordInfor: ChordInfor, curVoicing: Int, topNote:Int): IntArray =
        when (curVoicing){
            VO_3_CLOSE      -> voiceThree(chordInfor, topNote, CLOSE)
            VO_3_OPEN       -> voiceThree(chordInfor, topNote, OPEN)
            VO_4_CLOSE      -> voiceFour(chordInfor, topNote, CLOSE)
            VO_4_DROP_3     -> voiceFour(chordInfor, topNote, DROP_3)
            VO_4_DROP_2_4   -> voiceFour(chordInfor, topNote, DROP_2_4)
            VO_4_DROP_2     -> voiceFour(chordInfor, topNote, DROP_2)
            VO_5_PAD        -> voicePad(chordInfor, topNote)
            JAZZ_COMPING    -> jazzComping(chordInfor, topNote)
            else            -> voiceFour(chordInfor, topNote, DROP_2)
        }


    private fun voiceThree(chordInfo: ChordInfor, topNote: Int, curVoicing: Int): IntArray{

        //Setup params
        val quality = chordInfo.quality
        val bass    = chordInfo.bass

        var octaveBase = 0
        // bassToNum gets the previous bass number, and oldBassNum is updated right away so the
        // next chord follows this one.
        val bassNum = noteHandler.bassToNum(bass, oldBassNum)
        oldBassNum = bassNum

        // topNote picks the starting octave, which limitTopNote then lowers where needed; outside
        // the three ranges octave 3 is used.
        octaveBase = when {
            Octave.octRange_3.contains(topNote)  -> 2
            Octave.octRange_4.contains(topNote)  -> 3
            Octave.octRange_5.contains(topNote)  -> 4
            else -> 3
        }
        //Get formula
        val formula: IntArray = chordVoicing.getFormula(quality)

        //Convert Formula to Voicing
        val voicing_a = arrayListOf(MUTE,MUTE,MUTE,MUTE,MUTE)
        //Single tonic note, doubled one and two octaves down
        if (formula.size == 1) {
            // Example: bassNum 0, octaveBase 3, formula[0] 4 gives 40, then limitTopNote lowers it
            // by octaves until it is at or below topNote.
            voicing_a[0] = limitTopNote(topNote, bassNum + octaveBase * 12 + formula[0])
            voicing_a[1] = voicing_a[0] - 12
            voicing_a[2] = voicing_a[1] - 12
        }
        //add both notes and double the higher one an octave down
        if (formula.size == 2) {
            for (j in formula.indices) {
                voicing_a[j] = limitTopNote(topNote, bassNum + octaveBase * 12 + formula[j])
            }
            // Doubling the higher of the two notes an octave down fills the third voice, so
            // two-note formulas still give three sounding keys.
            // v3 is index 2, the slot left empty by the two-note loop.
            voicing_a[v3] = if (voicing_a[0] > voicing_a[1]) voicing_a[0] - 12 else voicing_a[1] - 12
        }
        //use all 3 notes of the formula
        if (formula.size == 3) {
            for (j in formula.indices) {
                voicing_a[j] = limitTopNote(topNote, bassNum + octaveBase * 12 + formula[j])
            }
        }
        // skip the first formula note, use the other 3
        if (formula.size == 4) {
            for ((j, interval) in arrayListOf(formula[1], formula[2], formula[3]).withIndex()) {
                voicing_a[j]    = limitTopNote(topNote, bassNum + octaveBase * 12 + interval)
            }
        }
        // use formula notes 1, 3 and 4
        if (formula.size == 5) {
            for ((j, interval) in arrayListOf(formula[1], formula[3], formula[4]).withIndex()) {
                voicing_a[j]    = limitTopNote(topNote, octaveBase * 12 + bassNum + interval)
            }
        }
        // more than 5 voice available, drop(4) may be better
        if (formula.size >= 6) {
            // Any other curVoicing value falls through and sorts an all-MUTE array, since no voice
            // was filled for six or more notes.
            when (curVoicing){
                OPEN    -> return voiceFour(chordInfo, topNote, DROP_2)
                CLOSE   -> return voiceFour(chordInfo, topNote, CLOSE)
            }
        }
        // Sorting first makes indices 1..4 run low to high, so v1 (4) is the top voice and v2 (3)
        // the second highest; MUTE (-100) entries always sort to index 0 and stay unused.
        voicing_a.sort()
        // open voicing drops the second highest voice an octave
        if (curVoicing == OPEN && formula.size >= 3) {
            // The open drop is only applied when three real voices exist; with fewer, the
            // close-spacing checks below run instead.
            voicing_a[v2] = voicing_a[v2] - 12
        }else {
            // A one-semitone gap is treated as too close; only the first match is moved, so at
            // most one voice shifts.
            if (voicing_a[v1] - voicing_a[v2] == 1) {
                //the 2 top voices too close, move the top voice down
                voicing_a[v1] = voicing_a[v1] - 12
            }else if (voicing_a[v2] - voicing_a[v3] == 1) {
                //the 2 lower voices too close, move up the lower one
                voicing_a[v3] = voicing_a[v3] + 12
            }
        }
        voicing_a.sort()
        return voicing_a.toIntArray()
    }

    //Get 4 voice, drop 2 is best for comping
    private fun voiceFour(chordInfo: ChordInfor, topNote: Int, curVoicing: Int): IntArray {
        val quality = chordInfo.quality
        val bass = chordInfo.bass

        var octaveBase = 0
        val bassNum = noteHandler.bassToNum(bass, oldBassNum)
        oldBassNum = bassNum

        octaveBase = when {
            Octave.octRange_3.contains(topNote)  -> 2
            Octave.octRange_4.contains(topNote)  -> 3
            Octave.octRange_5.contains(topNote)  -> 4
            else -> 3
        }
        // get the character of a chord in the form of intervales (minor, sub, sub7)
        val formula: IntArray  = chordVoicing.getFormula(quality)
        // Convert Formula to Voicing
        val voicing_a = arrayListOf(MUTE,MUTE,MUTE,MUTE,MUTE)
        // if gave small given data (only 1 or 2 note, not enough for 4)
        if (formula.size <= 2) {
            // voiceThree never calls back here for two or fewer notes, so this redirect cannot
            // loop.
            return voiceThree(chordInfo, topNote, CLOSE)
        }

        if (formula.size == 3) {
            //add 1 octave
            for (i in 0 until formula.size) voicing_a[i] = limitTopNote(topNote, bassNum + octaveBase * 12 + formula[i])
            voicing_a.sort()
            // add 1 more voice: the top voice an octave down
            voicing_a[v4] = voicing_a[v1] - 12
        }
        // 4 voice formula, simple convert to voicing
        if (formula.size == 4) for (i in 0 until formula.size) voicing_a[i] = limitTopNote(topNote, bassNum + octaveBase * 12 + formula[i])
        // skip the first formula note, use the other 4
        if (formula.size == 5) {
            for ((i, interval) in arrayListOf(formula[1], formula[2], formula[3], formula[4]).withIndex()) voicing_a[i] = limitTopNote(topNote, bassNum + octaveBase * 12 + interval)
        }

        // use formula notes 1, 3, 4 and 5
        if (formula.size == 6) {
            // The sum is written as octaveBase * 12 + bassNum here, which is the same value as in
            // the other branches.
            for ((i, interval) in arrayListOf(formula[1], formula[3], formula[4], formula[5]).withIndex()) voicing_a[i] = limitTopNote(topNote, octaveBase * 12 + bassNum + interval)
        }
        // more than 6 voice available, 5 voices voice better
        if (formula.size >= 7) {
            // Returning before the sort and drop skips all four-voice spacing rules and uses the
            // pad voicing instead.
            return voicePad(chordInfo, topNote)
        }
        voicing_a.sort()
        // finally, accept the voice as calculated
        when (curVoicing) {
            // Drop 2 lowers the second highest voice by an octave; the final sort puts it back in
            // pitch order.
            DROP_2 -> voicing_a[v2] = voicing_a[v2] - 12
            // The close check runs after the drop, so it compares the top voice with the new
            // second highest only after the final sort is done.
            DROP_3 -> {
                //lower the 3 voice
                voicing_a[v3] = voicing_a[v3] - 12
                //check if the top 2 voices are too close
                if (voicing_a[v1] - voicing_a[v2] == 1) voicing_a[v1] = voicing_a[v1] - 12
            }
            DROP_2_4 -> {
                //lower the 2 voice
                voicing_a[v2] = voicing_a[v2] - 12
                // lower the 4 voice
                voicing_a[v4] = voicing_a[v4] - 12
                // need to recheck if key 2 & key 3 is more than 1 octave apart !
            }
            else -> {
                // In close voicing a semitone at the top moves the top voice down; otherwise a
                // semitone at the bottom moves the lowest voice up.
                if (voicing_a[v1] - voicing_a[v2] == 1) voicing_a[v1] = voicing_a[v1] - 12
                else if (voicing_a[v3] - voicing_a[v4] == 1) voicing_a[v4] = voicing_a[v4] + 12
            }
        }
        voicing_a.sort()
        return voicing_a.toIntArray()
    }

    private fun voicePad(chordInfo: ChordInfor, topNote: Int): IntArray{
        // rootNum and bassNum both use the previous bass as reference, and oldBassNum is only
        // updated after both are read.
        val rootNum = noteHandler.bassToNum(chordInfo.root, oldBassNum)
        val chordQualiType = chordInfo.quality
        val bassNum = noteHandler.bassToNum(chordInfo.bass, oldBassNum)


        oldBassNum = bassNum

        // oldChordSet is passed so chordVoicing can relate the new chord to the last pad or jazz
        // voicing; only voicePad and jazzComping update it.
        val voicing = chordVoicing.chordVoicing(rootNum, chordQualiType, bassNum, oldChordSet)

        // The octave shift is chosen per note from topNote; if topNote is in none of the three
        // ranges, notes are left unshifted and unlimited.
        for (v in voicing.indices){
            when{
                Octave.octRange_3.contains(topNote)  -> {
                    voicing[v] = voicing[v] - 12
                    voicing[v] = limitTopNote(topNote, voicing[v])
                }
                Octave.octRange_4.contains(topNote) -> {
                    voicing[v] = limitTopNote(topNote, voicing[v])
                }
                Octave.octRange_5.contains(topNote) -> {
                    voicing[v] = voicing[v] + 12
                    voicing[v] = limitTopNote(topNote, voicing[v])
                }
            }
        }
        voicing.sort()
        // The sorted array is kept by reference, so a caller that changes the returned array also
        // changes the next reference set.
        oldChordSet = voicing
        return voicing
    }

    private fun jazzComping(chordInfo: ChordInfor, topNote: Int): IntArray{
        val rootNum = noteHandler.bassToNum(chordInfo.root, oldBassNum)
        val chordQualiType = chordInfo.quality
        val bassNum = noteHandler.bassToNum(chordInfo.bass, oldBassNum)

        oldBassNum = bassNum

        val voicing = chordVoicing.chordVoicing(rootNum, chordQualiType, bassNum, oldChordSet)

        for (v in voicing.indices){
            when{
                Octave.octRange_3.contains(topNote) -> {
                    voicing[v] = voicing[v] - 12
                    voicing[v] = limitTopNote(topNote, voicing[v])
                }
                Octave.octRange_4.contains(topNote) -> {
                    voicing[v] = limitTopNote(topNote, voicing[v])
                }
                Octave.octRange_5.contains(topNote) -> {
                    voicing[v] = voicing[v] + 12
                    voicing[v] = limitTopNote(topNote, voicing[v])
                }
            }
        }
        voicing.sort()

        oldChordSet = voicing
        return voicing
    }

    /**
     * Recursion lowers by octaves until the note is at or below limitNum, e.g. limit 60 and input
     * 76 give 64, then 52; a note already below is never raised.
     */
    private fun limitTopNote(limitNum:Int, input:Int): Int{
        var output = input
        if(output > limitNum) {
            output = limitTopNote(limitNum, input - 12)
        }
        return output
    }

    /**
     * A null input returns COUNT MUTE slots so callers always get a five-voice array.
     */
    fun transpose(origin: IntArray?,unit: Int): IntArray{
        if(origin==null){
            val empt = IntArray(COUNT)
            for(i in empt.indices){
                empt[i] = MUTE
            }
            return empt
        }

        // The copy leaves the caller's array, which may be oldChordSet, unchanged.
        val modV = origin.copyOf()
        for (i in origin.indices){
            // Only notes of 0 or above move, so MUTE (-100) stays as a silence marker instead of
            // being transposed into a pitch.
            if(modV[i]>=0){
                modV[i]+=unit
            }
        }
        return modV

    }
}
