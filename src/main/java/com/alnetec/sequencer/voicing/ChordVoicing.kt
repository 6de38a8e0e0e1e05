/*
 * Builds a five-note voicing from a root, a chord quality and a bass note, folding upper tones
 * into a set range unless they lie close to the previous chord's top note. chordVoicing gets the
 * interval list from getFormula and places the bass through checkSubBass and the upper tones
 * through checkMainRange. It then rearranges slots by formula length and ends with checkVoicing.
 * topNote is the only shared state: chordVoicing sets it on each call before any checkMainRange
 * call reads it.
 */
package com.alnetec.sequencer.voicing

import java.util.Random

class ChordVoicing {

    /**
     * Upper tones are folded toward 60..71 (minRange to maxRange), and anything above 75
     * (wideMaxRange) is first lowered an octave.
     */
    private val minRange = 60
    private val maxRange = minRange + 11
    private val wideMaxRange = maxRange + 4
    /**
     * Notes within two of this value skip the folding toward 60..71.
     */
    private var topNote = 0

    /**
     * @param rootNum: Int -- root number
     * @param quality: String -- chord quality
     * @param bassNum: Int -- bass number
     * @param preChordSet: IntArray -- previous chord
     * @return IntArray -- 5 note array
     */

    fun chordVoicing(rootNum: Int, quality: String, bassNum: Int, preChordSet: IntArray): IntArray {
        // preChordSet needs at least five entries; slot 3 serves as the top note when slot 4 is
        // zero or negative.
        val preChord = preChordSet[3]
        topNote = if(preChordSet[4] <= 0)  preChord else preChordSet[4]

        val formula = getFormula(quality)
        // Unfilled slots stay 0, and an unknown quality gives an empty formula, so no branch runs
        // and the call returns five zeros.
        val chordNotes = intArrayOf(0, 0, 0, 0, 0)

        if (formula.size == 1) {
            // The single-offset "bass" formula skips checkSubBass, and checkVoicing sorts the note
            // to slot 4, e.g. bassNum 7 returns [0,0,0,0,19].
            chordNotes[0] = 12 + bassNum + formula[0]
        }

        if (formula.size == 2) {
            chordNotes[0] = 12 + bassNum + formula[0]
            chordNotes[0] = checkSubBass(chordNotes[0])
            chordNotes[1] = 36 + rootNum + formula[0]
            chordNotes[1] = checkMainRange(chordNotes[1])
            chordNotes[2] = 36 + rootNum + formula[1]
            chordNotes[2] = checkMainRange(chordNotes[2])
            // With positive notes the two unset zeros sort to slots 0 and 1, which then take the
            // two highest notes an octave down.
            chordNotes.sort()
            chordNotes[0] = chordNotes[3] - 12
            chordNotes[1] = chordNotes[4] - 12
        }

        if (formula.size == 3) {
            chordNotes[0] = 12 + bassNum + formula[0]
            chordNotes[0] = checkSubBass(chordNotes[0])
            chordNotes[1] = 36 + rootNum + formula[0]
            chordNotes[1] = checkMainRange(chordNotes[1])
            chordNotes[2] = 36 + rootNum + formula[1]
            chordNotes[2] = checkMainRange(chordNotes[2])
            chordNotes[3] = 36 + rootNum + formula[2]
            chordNotes[3] = checkMainRange(chordNotes[3])
            // Slot 0 takes the second-highest note an octave down. Example ma, rootNum 24, bassNum
            // 36, topNote 67: [48,60,64,67,0] sorts to [0,48,60,64,67], slot 0 becomes 52, and
            // checkVoicing returns [48,52,60,64,67].
            chordNotes.sort()
            chordNotes[0] = chordNotes[3] - 12
        }

        if (formula.size == 4) {
            chordNotes[0] = 12 + bassNum + formula[0]
            chordNotes[0] = checkSubBass(chordNotes[0])
            chordNotes[1] = 36 + rootNum + formula[1]
            chordNotes[1] = checkMainRange(chordNotes[1])
            chordNotes[2] = 36 + rootNum + formula[3]
            chordNotes[2] = checkMainRange(chordNotes[2])
            // The bass, third and seventh are sorted first; the bass, now in slot 2, moves to
            // slot 0, and slots 1 and 2 are refilled with root and fifth.
            chordNotes.sort()
            // Example ma_7 with rootNum 24, bassNum 36, topNote 67: bass 48, third 64 and seventh
            // 71 sort to [0,0,48,64,71], slots 0 to 2 become 48, 60 and 67, and the result is
            // [48,60,64,67,71].
            chordNotes[0] = chordNotes[2]
            chordNotes[1] = 36 + rootNum + formula[0]
            chordNotes[1] = checkMainRange(chordNotes[1])
            chordNotes[2] = 36 + rootNum + formula[2]
            chordNotes[2] = checkMainRange(chordNotes[2])
        }

        if (formula.size == 5) {
            chordNotes[0] = 12 + bassNum + formula[0]
            chordNotes[0] = checkSubBass(chordNotes[0])
            // Same layout as four notes, but slots 1 and 2 are refilled from formula[2] and
            // formula[4], so formula[0] appears only in the bass.
            chordNotes[1] = 36 + rootNum + formula[1]
            chordNotes[1] = checkMainRange(chordNotes[1])
            chordNotes[2] = 36 + rootNum + formula[3]
            chordNotes[2] = checkMainRange(chordNotes[2])
            chordNotes.sort()
            chordNotes[0] = chordNotes[2]
            chordNotes[1] = 36 + rootNum + formula[2]
            chordNotes[1] = checkMainRange(chordNotes[1])
            chordNotes[2] = 36 + rootNum + formula[4]
            chordNotes[2] = checkMainRange(chordNotes[2])
        }

        if (formula.size == 6) {
            chordNotes[0] = 12 + bassNum + formula[0]
            chordNotes[0] = checkSubBass(chordNotes[0])
            chordNotes[1] = 36 + rootNum + formula[1]
            chordNotes[1] = checkMainRange(chordNotes[1])
            chordNotes[2] = 36 + rootNum + formula[3]
            chordNotes[2] = checkMainRange(chordNotes[2])
            chordNotes.sort()
            chordNotes[0] = chordNotes[2]
            // Six-note formulas refill from formula[4] and formula[5]; formula[2] is never placed.
            chordNotes[1] = 36 + rootNum + formula[4]
            chordNotes[1] = checkMainRange(chordNotes[1])
            chordNotes[2] = 36 + rootNum + formula[5]
            chordNotes[2] = checkMainRange(chordNotes[2])
        }

        if (formula.size == 7) {
            chordNotes[0] = 12 + bassNum + formula[0]
            chordNotes[0] = checkSubBass(chordNotes[0])
            chordNotes[1] = 36 + rootNum + formula[1]
            chordNotes[1] = checkMainRange(chordNotes[1])
            chordNotes[2] = 36 + rootNum + formula[3]
            chordNotes[2] = checkMainRange(chordNotes[2])
            chordNotes.sort()
            chordNotes[0] = chordNotes[2]
            chordNotes[1] = 36 + rootNum + formula[4]
            chordNotes[1] = checkMainRange(chordNotes[1])
            chordNotes[2] = 36 + rootNum + formula[5]
            chordNotes[2] = checkMainRange(chordNotes[2])
            // This sort puts the highest of the five in slot 4, and formula[6] replaces it, so the
            // octave folding decides which earlier tone is lost.
            chordNotes.sort()
            chordNotes[4] = 36 + rootNum + formula[6]
            chordNotes[4] = checkMainRange(chordNotes[4])
        }

        return checkVoicing(chordNotes)
    }

    /**
     * Maps a quality key to offsets from the root, each list starting at 0; unknown keys return an
     * empty array, and every call returns a new array.
     */
    fun getFormula(quality: String): IntArray {
        var chordQuality = ""
        var chordFormula: IntArray = intArrayOf()

        if (quality == "altered") {
            // A new Random picks one of four spellings with equal chance on each call, so the same
            // input can give a different voicing each time.
            when (Random().nextInt(4)) {
                0 -> chordQuality = "dom_7_b9b5"  // 7b9 b5
                1 -> chordQuality = "dom_7_b9s5" // 7b9 #5
                2 -> chordQuality = "dom_7_s9b5" // 7#9 b5
                3 -> chordQuality = "dom_7_s9s5" // 7#9 #5
            }
        }
        else {
            chordQuality = quality
        }

        when (chordQuality) {
            "ma" -> chordFormula = intArrayOf(0, 4, 7)
            "mi" -> chordFormula = intArrayOf(0, 3, 7)
            "po" -> chordFormula = intArrayOf(0, 7)
            "aug" -> chordFormula = intArrayOf(0, 4, 8)
            "dim" -> chordFormula = intArrayOf(0, 3, 6)
            "bass" -> chordFormula = intArrayOf(0)
            "ma_6" -> chordFormula = intArrayOf(0, 4, 7, 9)
            "ma_7" -> chordFormula = intArrayOf(0, 4, 7, 11)
            "ma_9" -> chordFormula = intArrayOf(0, 4, 7, 11, 14)
            "mi_6" -> chordFormula = intArrayOf(0, 3, 7, 9)
            "mi_7" -> chordFormula = intArrayOf(0, 3, 7, 10)
            "mi_9" -> chordFormula = intArrayOf(0, 3, 7, 10, 14)
            "sus2" -> chordFormula = intArrayOf(0, 2, 7)
            "sus4" -> chordFormula = intArrayOf(0, 5, 7)
            "aug_7" -> chordFormula = intArrayOf(0, 4, 8, 10)
            "dim_7" -> chordFormula = intArrayOf(0, 3, 6, 9)
            "dom_7" -> chordFormula = intArrayOf(0, 4, 7, 10)
            "dom_9" -> chordFormula = intArrayOf(0, 4, 7, 10, 14)
            "ma_13" -> chordFormula = intArrayOf(0, 4, 7, 11, 14, 21)
            "ma_69" -> chordFormula = intArrayOf(0, 4, 7, 9, 14)
            "ma_a9" -> chordFormula = intArrayOf(0, 4, 7, 14)
            "mi_11" -> chordFormula = intArrayOf(0, 3, 7, 10, 14, 17)
            "mi_13" -> chordFormula = intArrayOf(0, 3, 7, 10, 14, 17, 21)
            "mi_69" -> chordFormula = intArrayOf(0, 3, 7, 9, 14)
            "mi_a9" -> chordFormula = intArrayOf(0, 3, 7, 14)
            "mi_s5" -> chordFormula = intArrayOf(0, 3, 8)
            "po_a9" -> chordFormula = intArrayOf(0, 7, 14)
            "dom_13_b9" -> chordFormula = intArrayOf(0, 4, 7, 10, 13, 21)
            "dom_13_s4" -> chordFormula = intArrayOf(0, 5, 7, 10, 14, 21) // 7sus4 with 13
            "dom_13_s9" -> chordFormula = intArrayOf(0, 4, 7, 10, 15, 21) // 7#9 with 13
            "dom_7_s11" -> chordFormula = intArrayOf(0, 4, 7, 10, 18)
            "dom_9_b13" -> chordFormula = intArrayOf(0, 4, 10, 14, 20)
            "dom_9_s11" -> chordFormula = intArrayOf(0, 4, 7, 10, 14, 18)
            "dom_9_s4_b13" -> chordFormula = intArrayOf(0, 5, 7, 10, 14, 20)
            "ma_7_b5" -> chordFormula = intArrayOf(0, 4, 6, 11)
            "ma_7_s4" -> chordFormula = intArrayOf(0, 5, 7, 11) // ma7sus4
            "ma_7_s5" -> chordFormula = intArrayOf(0, 4, 8, 11) // ma7 #5
            "mi_7_b5_a11" -> chordFormula = intArrayOf(0, 3, 6, 10, 17)
            "mi_7_b5" -> chordFormula = intArrayOf(0, 3, 6, 10)
            "mi_7_s5" -> chordFormula = intArrayOf(0, 3, 8, 10)
            "mi_9_b5" -> chordFormula = intArrayOf(0, 3, 6, 10, 14)
            "dom_7_b5" -> chordFormula = intArrayOf(0, 4, 6, 10)
            "dom_7_b9" -> chordFormula = intArrayOf(0, 4, 7, 10, 13)
            "dom_7_s4" -> chordFormula = intArrayOf(0, 5, 7, 10)
            "dom_7_s5" -> chordFormula = intArrayOf(0, 4, 8, 10)
            "dom_7_s9" -> chordFormula = intArrayOf(0, 4, 7, 10, 15)
            "dom_9_b5" -> chordFormula = intArrayOf(0, 4, 6, 10, 14)
            "dom_9_s4" -> chordFormula = intArrayOf(0, 5, 7, 10, 14)
            "dom_9_s5" -> chordFormula = intArrayOf(0, 4, 8, 10, 14)
            "mi_7_b5b13" -> chordFormula = intArrayOf(0, 3, 6, 10, 14, 17, 20)
            "ma_13_s11" -> chordFormula = intArrayOf(0, 4, 7, 11, 14, 18, 21) // ma13 #11

            "mi_7_a13" -> chordFormula = intArrayOf(0, 3, 7, 10, 17, 21) // mi11 with 13
            "mi_11_b5" -> chordFormula = intArrayOf(0, 3, 6, 10, 14, 17) // mi11 b5
            "mi_7_a11" -> chordFormula = intArrayOf(0, 3, 7, 10, 17) // mi7 add 11
            "aug_a9" -> chordFormula = intArrayOf(0, 4, 8, 14) // aug9
            "dom_13_s4_b9" -> chordFormula = intArrayOf(0, 5, 7, 10, 13, 21) // 7sus4 b9 with 13
            "dom_13" -> chordFormula = intArrayOf(0, 4, 7, 10, 14, 21)
            "dom_7_s4_b9b13" -> chordFormula = intArrayOf(0, 5, 7, 10, 13, 20) // sus7 b9b13
            "mi_ma7" -> chordFormula = intArrayOf(0, 3, 7, 11) // mima7
            "mi_ma9" -> chordFormula = intArrayOf(0, 3, 7, 11, 14) // mima9
            "dom_7_b9b13" -> chordFormula = intArrayOf(0, 4, 7, 10, 13, 20)
            "dom_7_b9s11" -> chordFormula = intArrayOf(0, 4, 7, 10, 13, 18) // 7b9#11
            "dom_7_s4_b9" -> chordFormula = intArrayOf(0, 5, 7, 10, 13) // sus47b9
            "dom_7_s9b13" -> chordFormula = intArrayOf(0, 4, 7, 10, 15, 20) // 7#9b13
            "dom_7_s9s11" -> chordFormula = intArrayOf(0, 4, 7, 10, 15, 18) // 7#9#11
            "dom_13_s11" -> chordFormula = intArrayOf(0, 4, 7, 10, 14, 18, 21)
            "ma_7_a13" -> chordFormula = intArrayOf(0, 4, 7, 11, 21) // ma7 with 13
            "ma_7_s11" -> chordFormula = intArrayOf(0, 4, 7, 11, 18) // ma7#11
            "ma_9_s11" -> chordFormula = intArrayOf(0, 4, 7, 11, 14, 18) // ma9#11
            "dom_7_b9b5" -> chordFormula = intArrayOf(0, 4, 6, 10, 13)
            "dom_7_b9s5" -> chordFormula = intArrayOf(0, 4, 8, 10, 13)
            "dom_7_s9b5" -> chordFormula = intArrayOf(0, 4, 6, 10, 15)
            "dom_7_s9s5" -> chordFormula = intArrayOf(0, 4, 8, 10, 15)
        }
        return chordFormula
    }

    /**
     * Lowers by an octave above 75. Then, unless the note is within two of topNote, it shifts at
     * most one octave toward 60..71. With topNote 72: 77 becomes 65, 73 stays, 50 becomes 62, 40
     * becomes 52.
     */
    private fun checkMainRange(input: Int): Int {
        var chord = input
        if (chord > wideMaxRange) chord -= 12
        if (chord - topNote >= 3 || chord - topNote <= -3) {
            if (chord < minRange) chord += 12
            if (chord > maxRange) chord -= 12
        }
        return chord
    }

    /**
     * Sorts, lowers slot 4 an octave if it sits a semitone above slot 3, does the same for slot 3
     * against slot 2, and sorts again. Only slots 0 and 1 are compared for equality, so
     * [48,60,64,71,72] ends as [48,60,60,64,71].
     */
    private fun checkVoicing(voicing: IntArray): IntArray {
        voicing.sort()
        if (voicing[4] - voicing[3] == 1) voicing[4] -= 12
        if (voicing[3] - voicing[2] == 1) voicing[3] -= 12
        voicing.sort()
        if (voicing[0] == voicing[1] && voicing[0] > 0) voicing[0] -= 12 // no bass double; unset zeros stay
        return voicing
    }

    /**
     * Shifts at most one octave each way: inputs 28 to 63 end in 40..51, while 27 gives 39 and 64
     * gives 52.
     */
    private fun checkSubBass(input: Int): Int {
        var bass = input
        if (bass < 40) bass += 12
        if (bass > 51) bass -= 12
        return bass
    }

}
