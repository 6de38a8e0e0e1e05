/*
 * Converts a chord degree, given as a semitone offset, into a note number, with the chord given by
 * root, quality and bass names. degreeToNote first rewrites the quality when the bass differs from
 * the root, using the signed interval from getDistance. It then takes a base number from the bass
 * name, keeps it within ten semitones of the previous base, and adjusts the degree to suit the
 * quality. It returns the note together with a base number in the same form as preBaseNum, so one
 * call's result can steer the register of a later call.
 */
package com.alnetec.sequencer.note

import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.midi.RhinoUtil

class NoteFinder {
    /**
     * Pitch class 0 to 11 for each note name; sharp and flat spellings share a value, and names
     * not listed give null.
     */
    private val initialDist = HashMap<String, Int>()
    /**
     * Starting number for each bass name: 24 plus its pitch class, so C is 24 and B is 35.
     */
    private val initialBaseNum = HashMap<String,Int>()

    init {
        initialDist.put("C", 0)
        initialDist.put("C#", 1)
        initialDist.put("Db", 1)
        initialDist.put("D", 2)
        initialDist.put("D#", 3)
        initialDist.put("Eb", 3)
        initialDist.put("E", 4)
        initialDist.put("F", 5)
        initialDist.put("F#", 6)
        initialDist.put("Gb", 6)
        initialDist.put("G", 7)
        initialDist.put("G#", 8)
        initialDist.put("Ab", 8)
        initialDist.put("A", 9)
        initialDist.put("A#", 10)
        initialDist.put("Bb", 10)
        initialDist.put("B", 11)

        initialBaseNum.put("C", 24)
        initialBaseNum.put("C#", 25)
        initialBaseNum.put("Db", 25)
        initialBaseNum.put("D", 26)
        initialBaseNum.put("D#", 27)
        initialBaseNum.put("Eb", 27)
        initialBaseNum.put("E", 28)
        initialBaseNum.put("F", 29)
        initialBaseNum.put("F#", 30)
        initialBaseNum.put("Gb", 30)
        initialBaseNum.put("G", 31)
        initialBaseNum.put("G#", 32)
        initialBaseNum.put("Ab", 32)
        initialBaseNum.put("A", 33)
        initialBaseNum.put("A#", 34)
        initialBaseNum.put("Bb", 34)
        initialBaseNum.put("B", 35)
    }


    fun degreeToNote(channel: Int, chordInfor: ChordInfor, degree: Int, preBaseNum: Int, octave: Int): IntArray {
        var degree = degree
        // Recorded before degree is rewritten below, because only a degree-0 call may update the
        // returned base number.
        val bassDegree = degree == 0
        var finalBaseNum = preBaseNum
        val root = chordInfor.root
        var quality = chordInfor.quality
        val bass = chordInfor.bass

        var distance = 0
        if (root != bass) {
            // Signed interval from the bass to the root, from -6 to 6: C/E gives -4. Same-pitch
            // spellings such as C#/Db give 0, which matches no case below.
            distance = getDistance(root, bass)


            // change the chord quality based on the distacne between root and bass
            var hasChanged = false
            // The branches are tried in order, so a quality containing both "ma" and "mi", such as
            // "mi_ma", takes this one. The distance is a single value, so at most one assignment
            // within a branch applies.
            if (quality.contains("ma")) {
                if(distance==-4){
                    quality="mi_7_s5"
                    hasChanged = true
                }
                if (distance == 1) {
                    quality = "bassAlt_7to6"
                    hasChanged = true
                }
                if (distance == 2) {
                    quality = "ma_7_s11"
                    hasChanged = true

                }
                if (distance == 4) {
                    quality = "ma_7_s5"
                    hasChanged = true

                }
                if (distance == 5) {
                    quality = "sus4_7to6"
                    hasChanged = true
                }
                if(distance==-5){
                    quality="ma_9"
                    hasChanged=true
                }
                if(distance==-1){
                    quality="mi_ma"
                    hasChanged=true
                }

                if(distance==3){
                    quality="mi_7"
                    hasChanged=true
                }

                if(distance==-2){
                    quality="dom_9_s4"
                    hasChanged=true
                }
                if(distance==-3){
                    quality="dom_13_b9"
                    hasChanged=true
                }
                if(distance==6||distance==-6){
                    quality="dom_7_b9b5"
                    hasChanged=true
                }

            } else if (quality.contains("mi")) {

                // Minor remaps; for distance 2 the minor quality is kept and only tagged
                // "_bassAlt".
                if(distance==-3){
                    quality="7to6"
                    hasChanged=true
                }
                if(distance==5){
                    quality = "sus4_s5"
                    hasChanged = true
                }
                if (distance == 1) {
                    quality = "bassAlt_mi_ma"
                    hasChanged = true
                }
                if (distance == 2) {
                    quality += "_bassAlt"
                    hasChanged = true

                }
                if (distance == 4) {
                    quality="ma_7"
                    hasChanged = true
                }
                if(distance==-1){
                    quality="ma_7_s11"
                    hasChanged=true
                }
                if(distance==3){
                    quality="mi_7_b5"
                    hasChanged=true
                }

                if(distance==-5){
                    quality="dom_9_s4"
                    hasChanged=true
                }
                if(distance==-2){
                    quality="dom_7_s4_b9"
                    hasChanged=true
                }


            }else if (quality.contains("dom")) {
                // A dominant quality is remapped only when the root lies five semitones below the
                // bass, as in G7/C.
                if(distance==-5){
                    quality="ma_7_s4"
                    hasChanged=true
                }


            }


            // Any other nonzero interval keeps the quality and appends "_bassAlt". That tag shifts
            // the base to the root and makes degree 0 sound the bass.
            if (distance != 0 && !hasChanged) {
                if (distance > 0) {
                    quality += "_bassAlt"
                } else {
                    quality += "_bassAlt"
                }
            }
        }

        // An unknown bass name leaves baseNum at 24.
        val dist = this.initialDist[bass]
        var baseNum = 24
        if (dist != null)
            baseNum = this.initialBaseNum[bass]!!
        // Qualities tagged bassAlt, including the remapped "bassAlt_7to6" and "bassAlt_mi_ma",
        // start from the root instead: for C/E, 28 + (-4) gives 24.
        if (quality.contains("bassAlt"))
            baseNum += distance

        val diff = preBaseNum - baseNum
        var baseBass = baseNum

        // A jump of ten or more semitones from the previous base is folded by an octave. For
        // example, preBaseNum 36 and baseNum 24 give a diff of 12, so baseBass becomes 36.
        if (diff >= 10) {
            baseBass += 12
        } else if (diff <= -10) {
            baseBass -= 12
        }
        // The channel range step runs after the octave fold, so its result is used both for the
        // note and for the stored base.
        baseBass = RhinoUtil.limitBaseBassRange(channel, baseBass)

        if (degree < 0) {
            // a negative degree is used as its absolute value without quality mapping
            degree = -degree
        } else if (degree == 0) {
            // Undoes the bassAlt shift so that degree 0 lands on the real bass: for C/E the degree
            // becomes 4, and 24 + 4 gives 28, the E.
            if (quality.contains("bassAlt")) {
                degree = -distance
            }

        } else {

            // Only degrees 4, 5, 7 and 11 are adjusted; any other degree passes through. Degree 4
            // becomes 3 for minor or diminished qualities, and 5 for suspended ones.
            when (degree) {
                4 -> if (quality.contains("mi") || quality.contains("dim")) {
                    degree = 3
                } else if (quality.contains("s4") || quality.contains("sus4")) {
                    degree = 5
                }
                5 -> if (quality.contains("s11")) {
                    degree = 6
                }
                // The fifth (7) is lowered, raised, or, for "5to4", moved to 5, with the tests
                // checked in that order.
                7 -> if (quality.contains("b5") || quality.contains("dim"))
                    degree = 6
                else if (quality.contains("s5") || quality.contains("aug"))
                    degree = 8
                else if (quality.contains("5to4"))
                    degree = 5
                // && binds before ||, so 11 stays for a major chord over its own root, or for any
                // quality containing "ma_" or "mi_ma". Dim and 7to6 give 9; everything else gives
                // 10.
                11 -> if (quality.contains("ma") && root == bass || quality.contains("ma_") || quality.contains("mi_ma"))
                    degree = 11
                else if (quality.contains("dim") || quality.contains("7to6"))
                    degree = 9
                else
                    degree = 10
            }
        }


        var num = baseBass + degree

        // Octave 1 adds nothing, octave 3 adds 24, and octave 0 subtracts 12.
        num += 12 * (octave - 1)

        // The stored base number is only updated for a degree-0 note (also one a bassAlt quality
        // moved above) at or below 55. Other notes return preBaseNum unchanged.
        if(num<=55&&bassDegree){
            finalBaseNum=baseBass
        }



        return intArrayOf(num, finalBaseNum)
    }

    /**
     * Returns 0 when either name is unknown or both share a pitch class.
     */
    fun getDistance(input: String, standard: String): Int {
        val standardPitchClass = this.initialDist[standard]
        val inputPitchClass = this.initialDist[input]
        var disDegree = 0
        if (standardPitchClass != null && inputPitchClass != null && inputPitchClass != standardPitchClass) {
            val absDistance = Math.abs(inputPitchClass - standardPitchClass)
            // Intervals larger than a tritone are folded the other way: input A (9) against C (0)
            // gives 9, which becomes -3.
            disDegree = if (absDistance > 6) absDistance - 12 else absDistance
            // The sign flips when input has the lower pitch class, so a positive result means
            // input lies above standard by the shorter way. C against E gives 4, then -4.
            if (inputPitchClass <= standardPitchClass) {
                disDegree *= -1
            }
        }
        return disDegree
    }


}
