/*
 * Turns a chord, given as a root name plus a quality code, into a six-string guitar voicing. A
 * voicing is an IntArray of pitch numbers indexed from the lowest string (s6 = 0) to the highest
 * (s1 = 5), with MUTE for silent strings. The constructor fills lookup tables once: open shapes
 * and moveable C- and G-rooted templates stored as pitches, and Top 4 and Mid 4 shape lists stored
 * as root-relative intervals built from ChordVoicing formulas. dispatchVoicing picks a builder by
 * style code, and builders fall back in a chain: open to moveable to otherVoicing, Top 4 and Mid 4
 * to otherVoicing, and Big Band and Jazz to moveable. Several builders keep the previous root,
 * top, middle or low pitch between calls, so the same chord can come out differently depending on
 * what was voiced before it.
 */
package com.alnetec.sequencer.voicing

import com.alnetec.sequencer.infor.ChordInfor
import com.alnetec.sequencer.note.Note
import com.alnetec.sequencer.note.NoteFinder
import com.alnetec.sequencer.note.NoteHandler

import java.util.Collections

// TODO: Check the Quality Name Rule
// Quality should follow the current rule
// major, minor, sus, dim, dom, aug, power + number

class GuitarVoicing {
    /**
     * Shared constants: a sentinel for silent strings, the voicing-style codes read by
     * dispatchVoicing and gtToStr, and the array index of each string.
     */
    companion object {
        /**
         * Marks a string that is not played. At -100 it fails transpose's >= 0 test, so
         * transposition never moves it. makeVoicing turns any fret value below -20 into this
         * sentinel.
         */
        const val MUTE: Int = -100
        /**
         * Number of slots in every voicing array, one per string; each builder allocates
         * IntArray(COUNT).
         */
        const val COUNT: Int = 6
        /**
         * Style codes OPEN through JAZZ are the curVoicing values dispatchVoicing switches on. Any
         * other value is treated as OPEN.
         */
        const val OPEN: Int = 0
        const val POWER: Int = 1
        const val MOVE: Int = 2
        const val TOP4: Int = 3
        const val MID4: Int = 4
        const val BIG: Int = 5
        const val JAZZ: Int = 6

        /**
         * Display label for a style code. An unknown code yields an empty string rather than an
         * error.
         */
        fun gtToStr(voicing: Int): String {
            return when (voicing) {
                OPEN -> "Open"
                POWER -> "Power"
                MOVE -> "Moveable"
                TOP4 -> "Top 4"
                MID4 -> "Mid 4"
                BIG -> "Big Band"
                JAZZ -> "Jazz"
                else -> ""
            }
        }

        /**
         * Array index of each string. s6 is index 0, the lowest string, matching nut's order from
         * Note.E_2 up to Note.E_4, so voicing[s1] is always the highest string.
         */
        const val s6 = 0
        const val s5 = 1
        const val s4 = 2
        const val s3 = 3
        const val s2 = 4
        const val s1 = 5
    }

    /**
     * Positions in a formula array read by getFormulaC and getFormulaG. They assume the formula
     * lists root, 3rd, 5th, 7th, 9th, 11th and 13th in that order, as the comments in getBasicTop4
     * describe.
     */
    private var rootDegreeIndex = 0
    private val degree3Index = 1
    private val degree5Index = 2
    private val degree7Index = 3
    private val degree9Index = 4
    private val degree11Index = 5
    private val degree13Index = 6


    /**
     * chordVoicing supplies interval formulas through getFormula. noteHandler gives root pitch
     * numbers (rootToNum) and the quality lists (chordDisplay). keyFinder gives the transposition
     * distance used by moveableVoicing.
     */
    private val chordVoicing = ChordVoicing()
    private val noteHandler = NoteHandler()
    private val keyFinder = NoteFinder()

    /**
     * Last root pitch chosen. It is passed back into rootToNum as the reference for the next root
     * and rewritten by the power, moveable and other paths; bigVoicing and jazzVoicing read it but
     * never store it.
     */
    private var preRootNum = 45

    /**
     * Pitches of the open strings, low to high in s6..s1 order. Both fret tables store it under
     * the key "nut", and every fretted entry is one of these pitches plus a fret count.
     */
    private val nut = intArrayOf(Note.E_2, Note.A_2, Note.D_3, Note.G_3, Note.B_3, Note.E_4)

    /**
     * Previous pitches used to keep successive chords close: the top string for Top 4, the second
     * string for Mid 4, and the lowest string for Big Band and Jazz. The starting values only
     * affect the first chord of each style.
     */
    private var preTopNote = 69
    private var preMidNote = 64
    private var preLowNote = 43

    /**
     * Fills the tables. getBasicRoot6 writes into the map that getBasicRoot5 creates, so that pair
     * must stay in this order. The lateinit table properties are declared further down with no
     * initializer. If one were given an initializer, it would run after this block, because Kotlin
     * runs initializers in text order, and it would replace the filled table.
     */
    init {
        getBasicOpen()
        getBasicRoot5()
        getBasicRoot6()
        getBasicTop4()
        getBasicMid4()
    }

    /**
     * Entry point. It returns the chosen voicing, or null only when an open lookup returns null.
     * Top 4 and Mid 4 require a quality present in their tables (see top4Voicing).
     */
    fun dispatchVoicing(chordInfor: ChordInfor, curVoicing: Int): IntArray? {
        // Any quality containing "po" anywhere goes to the power builder, whatever style was
        // requested.
        if (chordInfor.quality.contains("po")) {
            return powerVoicing(chordInfor)
        } else {
            return when(curVoicing) {
                OPEN -> openVoicing(chordInfor)
                POWER -> powerVoicing(chordInfor)
                MOVE -> moveableVoicing(chordInfor)
                TOP4 -> top4Voicing(chordInfor)
                MID4 -> mid4Voicing(chordInfor)
                BIG -> bigVoicing(chordInfor)
                JAZZ -> jazzVoicing(chordInfor)
                else -> openVoicing(chordInfor)
            }
        }
    }

    // =========================================================================
    // Open-voicing related functions =========================================
    // =========================================================================
    private lateinit var openVoicing: HashMap<String, IntArray>

    /**
     * Builds the open-position table, keyed "root:quality". The five major shapes are fretted from
     * the nut, and minors and 7ths are derived from them by offsets. A derivation must come after
     * the entry it references, because makeVoicing silently skips a missing reference.
     */
    private fun getBasicOpen() {
        openVoicing = HashMap()
        // The stored "nut" array is the same object as the nut field. makeVoicing copies before
        // editing, so nut itself is not written.
        openVoicing["nut"] = nut
        // C Major
        makeVoicing(
            openVoicing, "C", "ma", "nut", intArrayOf
                (0, 1, 2, 3, 4, 5), intArrayOf
                (MUTE, 3, 2, 0, 1, 0)
        )
        // Common : A, G, E, D
        makeVoicing(
            openVoicing, "A", "ma", "nut", intArrayOf
                (0, 1, 2, 3, 4, 5), intArrayOf
                (MUTE, 0, 2, 2, 2, 0)
        )
        // A fret list is added to nut string by string. For G major, index 0 becomes Note.E_2 + 3
        // and index 5 becomes Note.E_4 + 3.
        makeVoicing(
            openVoicing, "G", "ma", "nut", intArrayOf
                (0, 1, 2, 3, 4, 5), intArrayOf
                (3, 2, 0, 0, 0, 3)
        )
        makeVoicing(
            openVoicing, "E", "ma", "nut", intArrayOf
                (0, 1, 2, 3, 4, 5), intArrayOf
                (0, 2, 2, 1, 0, 0)
        )

        // A negative fret lowers the open pitch. Here the low string becomes Note.E_2 - 2, two
        // semitones below the open low string.
        makeVoicing(
            openVoicing, "D", "ma", "nut", intArrayOf
                (0, 1, 2, 3, 4, 5), intArrayOf
                (-2, 0, 0, 2, 3, 2)
        )

        // Minor
        makeVoicing(
            openVoicing, "A", "mi", "ma", intArrayOf
                (4), intArrayOf(-1)
        )
        // Minor from major by lowering one string a semitone. E minor takes the G string (index 3)
        // from fret 1 to open.
        makeVoicing(
            openVoicing, "E", "mi", "ma", intArrayOf
                (3), intArrayOf(-1)
        )
        makeVoicing(
            openVoicing, "D", "mi", "ma", intArrayOf
                (5), intArrayOf(-1)
        )
        // 7th
        makeVoicing(
            openVoicing, "C", "dom_7", "ma", intArrayOf(3),
            intArrayOf(3)
        )
        // C:dom_7 above raises C major's open G string to fret 3. A, G, E and D 7ths instead lower
        // one string by two semitones; for A the G string goes from fret 2 to open.
        makeVoicing(
            openVoicing, "A", "dom_7", "ma", intArrayOf(3),
            intArrayOf(-2)
        )
        makeVoicing(
            openVoicing, "G", "dom_7", "ma", intArrayOf(5),
            intArrayOf(-2)
        )
        makeVoicing(
            openVoicing, "E", "dom_7", "ma", intArrayOf(2),
            intArrayOf(-2)
        )
        makeVoicing(
            openVoicing, "D", "dom_7", "ma", intArrayOf(4),
            intArrayOf(-2)
        )
        // dim_7
        makeVoicing(
            openVoicing, "F", "dim_7", "nut", intArrayOf(
                0, 1,
                2, 3, 4, 5
            ), intArrayOf(1, MUTE, 0, 1, 0, MUTE)
        )
        // Diminished sevenths are fretted straight from the nut. MUTE entries silence those
        // strings.
        makeVoicing(
            openVoicing, "A", "dim_7", "nut", intArrayOf(
                0, 1,
                2, 3, 4, 5
            ), intArrayOf(MUTE, 0, 1, 2, 1, 2)
        )
        makeVoicing(
            openVoicing, "B", "dim_7", "nut", intArrayOf(
                0, 1,
                2, 3, 4, 5
            ), intArrayOf(MUTE, 2, 3, 1, 3, MUTE)
        )
    }

    /**
     * Looks up a hand-written rule for each flat-spelled root and quality. Direct hits return the
     * stored table array itself, not a copy, so a caller writing into the result changes the
     * table. Edited shapes are copied before editing, and any key not listed goes to
     * moveableVoicing. Inside this method, openVoicing[...] indexes the table property, not this
     * function.
     */
    private fun openVoicing(chordInfor: ChordInfor): IntArray? {
        // Sharp roots are respelled as flats so only flat keys need cases; "C#" with quality "ma"
        // is looked up as "Db:ma".
        val root = convertSharpFlat(chordInfor.root)
        val quality = chordInfor.quality
        val key = "$root:$quality"

        // Most keys reuse a shape from another root and shift it by the semitone gap. Ab major is
        // the E shape moved up 4, and Eb minor is the A minor shape moved up 6.
        when (key) {
            // Ab Keys
            "Ab:ma" -> return transpose(openVoicing["E:ma"], 4)
            "Ab:mi" -> return transpose(openVoicing["E:mi"], 4)
            "Ab:dim_7" -> return transpose(openVoicing["F:dim_7"], 3)
            "Ab:mi_7" -> {
                // Minor seventh from the E minor shape: the D string drops from fret 2 to open,
                // then the whole shape moves up 4.
                val voicing = copyOpenVoicing("E:mi")
                voicing[2] -= 2
                return transpose(voicing, 4)
            }
            "Ab:dom_7" -> return transpose(openVoicing["E:dom_7"], 4)
            "G:ma" -> return openVoicing[key]
            "G:mi" -> return transpose(openVoicing["E:mi"], 3)
            "G:dim_7" -> return transpose(openVoicing["F:dim_7"], 2)
            "G:dom_7" -> return openVoicing[key]
            "G:ma_6" -> {
                // G major with the high E string at fret 3 dropped to open.
                val voicing = copyOpenVoicing("G:ma")
                voicing[5] -= 3
                return voicing
            }
            "G:ma_7" -> {
                // G major with the high E string one semitone lower, fret 3 to 2.
                val voicing = copyOpenVoicing("G:ma")
                voicing[5] -= 1
                return voicing
            }
            "G:mi_7" -> {
                val voicing = copyOpenVoicing("E:mi")
                voicing[2] -= 2
                return transpose(voicing, 3)
            }
            "Gb:ma" -> return transpose(openVoicing["E:ma"], 2)
            "Gb:mi" -> return transpose(openVoicing["E:mi"], 2)
            "Gb:dim_7" -> return transpose(openVoicing["F:dim_7"], 1)
            "Gb:dom_7" -> return transpose(openVoicing["E:dom_7"], 2)

            "Gb:ma_6" -> {
                // From the E shape: mute the A string, raise the B string two semitones, then move
                // up 2 to Gb.
                val voicing = copyOpenVoicing("E:ma")
                voicing[1] = MUTE
                voicing[4] += 2
                return transpose(voicing, 2)
            }
            "Gb:ma_7" -> {
                val voicing = copyOpenVoicing("E:ma")
                // From the E shape: mute the A and high E strings, and take the D string from fret
                // 2 to 1 before moving up 2.
                voicing[1] = MUTE; voicing[2] -= 1; voicing[5] = MUTE
                return transpose(voicing, 2)
            }
            "Gb:mi_7" -> {
                val voicing = copyOpenVoicing("E:mi")
                voicing[2] -= 2
                return transpose(voicing, 2)
            }
            "F:ma" -> return transpose(openVoicing["E:ma"], 1)
            "F:mi" -> return transpose(openVoicing["E:mi"], 1)
            "F:dim_7" -> return openVoicing[key]
            "F:dom_7" -> return transpose(openVoicing["E:dom_7"], 1)

            "F:ma_6" -> {
                val voicing = copyOpenVoicing("E:ma")
                voicing[1] = MUTE; voicing[4] += 2
                return transpose(voicing, 1)
            }
            "F:ma_7" -> {
                val voicing = copyOpenVoicing("E:ma")
                voicing[1] = MUTE; voicing[2] -= 1; voicing[5] = MUTE
                return transpose(voicing, 1)
            }
            "F:mi_7" -> {
                val voicing = copyOpenVoicing("E:mi")
                voicing[2] -= 2
                return transpose(voicing, 1)
            }
            "E:ma" -> return openVoicing[key]
            "E:mi" -> return openVoicing[key]
            "E:dim_7" -> {
                // transpose already returns a copy, so the edits are safe. Assigning Note.E_2
                // after the shift puts the open low E in the bass unshifted, and the A string is
                // silenced.
                val voicing = transpose(copyOpenVoicing("A:dim_7"), 1)
                voicing[0] = Note.E_2; voicing[1] = MUTE
                return voicing
            }
            "E:dom_7" -> return openVoicing[key]

            "E:ma_6" -> {
                // E major with the B string raised two frets, from open to fret 2.
                val voicing = copyOpenVoicing("E:ma")
                voicing[4] += 2
                return voicing
            }
            "E:ma_7" -> {
                val voicing = copyOpenVoicing("E:ma")
                voicing[2] -= 1; voicing[5] = MUTE
                return voicing
            }
            "E:mi_7" -> {
                val voicing = copyOpenVoicing("E:mi")
                voicing[2] -= 2
                return voicing
            }
            "Eb:ma" -> return transpose(openVoicing["C:ma"], 3)
            "Eb:mi" -> return transpose(openVoicing["A:mi"], 6)
            "Eb:dim_7" -> return transpose(openVoicing["B:dim_7"], 4)
            "Eb:dom_7" -> return transpose(openVoicing["A:dom_7"], 6)
            "Eb:ma_6" -> {
                // C shape with the G string raised from open to fret 2 and the high string muted,
                // then moved up 3.
                val voicing = copyOpenVoicing("C:ma")
                voicing[3] += 2; voicing[5] = MUTE
                return transpose(voicing, 3)
            }
            "D:ma" -> return openVoicing[key]
            "D:mi" -> return openVoicing[key]
            "D:dim_7" -> return transpose(openVoicing["B:dim_7"], 3)
            "D:dom_7" -> return openVoicing[key]

            "D:ma_6" -> {
                // D major with the B string taken from fret 3 to open.
                val voicing = copyOpenVoicing("D:ma")
                voicing[4] -= 3
                return voicing
            }
            "D:ma_7" -> {
                val voicing = copyOpenVoicing("D:ma")
                voicing[4] -= 1
                return voicing
            }
            "D:mi_7" -> {
                val voicing = copyOpenVoicing("D:mi")
                voicing[4] -= 2
                return voicing
            }
            "Db:ma" -> return transpose(openVoicing["C:ma"], 1)
            "Db:mi" -> return transpose(openVoicing["A:mi"], 4)
            "Db:dim_7" -> return transpose(openVoicing["B:dim_7"], 2)
            "Db:dom_7" -> return transpose(openVoicing["A:dom_7"], 4)

            "Db:ma_6" -> {
                // Same edit as Eb:ma_6 on the C shape, moved up only 1.
                val voicing = copyOpenVoicing("C:ma")
                voicing[3] += 2; voicing[5] = MUTE
                return transpose(voicing, 1)
            }
            "Db:ma_7" -> {
                // C shape with the B string dropped from fret 1 to open, then moved up 1.
                val voicing = copyOpenVoicing("C:ma")
                voicing[4] -= 1
                return transpose(voicing, 1)
            }
            "Db:mi_7" -> {
                // A minor shape with the G string dropped from fret 2 to open, then moved up 4.
                val voicing = copyOpenVoicing("A:mi")
                voicing[3] -= 2
                return transpose(voicing, 4)
            }
            "C:ma" -> return openVoicing[key]
            "C:mi" -> return transpose(openVoicing["A:mi"], 3)
            "C:dim_7" -> return transpose(openVoicing["B:dim_7"], 1)
            "C:dom_7" -> return openVoicing[key]

            "C:ma_6" -> {
                // C major with the G string raised from open to fret 2.
                val voicing = copyOpenVoicing("C:ma")
                voicing[3] += 2
                return voicing
            }
            "C:ma_7" -> {
                val voicing = copyOpenVoicing("C:ma")
                voicing[4] -= 1
                return voicing
            }
            "C:mi_7" -> {
                val voicing = copyOpenVoicing("A:mi")
                voicing[3] -= 2
                return transpose(voicing, 3)
            }
            "B:ma" -> return transpose(openVoicing["A:ma"], 2)
            "B:mi" -> return transpose(openVoicing["A:mi"], 2)
            "B:dim_7" -> return openVoicing[key]
            "B:dom_7" -> {
                // C7 shape with its top string raised three frets, then moved down 1. Every
                // sounding string of that shape sits at fret 1 or higher (A 3, D 2, G 3, B 1, E
                // 3), so the -1 shift never goes below an open string.
                val voicing = copyOpenVoicing("C:dom_7")
                voicing[5] += 3
                return transpose(voicing, -1)
            }
            "B:ma_6" -> {
                // A shape with the high E raised two frets, then moved up 2 to B.
                val voicing = copyOpenVoicing("A:ma")
                voicing[5] += 2
                return transpose(voicing, 2)
            }
            "B:ma_7" -> {
                val voicing = copyOpenVoicing("A:ma")
                voicing[3] -= 1
                return transpose(voicing, 2)
            }
            "B:mi_7" -> {
                val voicing = copyOpenVoicing("A:mi")
                voicing[3] -= 2
                return transpose(voicing, 2)
            }
            "Bb:ma" -> return transpose(openVoicing["A:ma"], 1)
            "Bb:mi" -> return transpose(openVoicing["A:mi"], 1)
            "Bb:dim_7" -> return transpose(openVoicing["B:dim_7"], -1)
            "Bb:dom_7" -> return transpose(openVoicing["A:dom_7"], 1)
            "Bb:ma_6" -> {
                val voicing = copyOpenVoicing("A:ma")
                voicing[5] += 2
                return transpose(voicing, 1)
            }
            "Bb:ma_7" -> {
                val voicing = copyOpenVoicing("A:ma")
                voicing[3] -= 1
                return transpose(voicing, 1)
            }
            "Bb:mi_7" -> {
                val voicing = copyOpenVoicing("A:mi")
                voicing[3] -= 2
                return transpose(voicing, 1)
            }
            "A:ma" -> return openVoicing[key]
            "A:mi" -> return openVoicing[key]
            "A:dim_7" -> return openVoicing[key]
            "A:dom_7" -> return openVoicing[key]
            "A:ma_6" -> {
                val voicing = copyOpenVoicing("A:ma")
                voicing[5] += 2
                return voicing
            }
            "A:ma_7" -> {
                val voicing = copyOpenVoicing("A:ma")
                voicing[3] -= 1
                return voicing
            }
            "A:mi_7" -> {
                val voicing = copyOpenVoicing("A:mi")
                voicing[3] -= 2
                return voicing
            }
            else -> {
                // Any root and quality pair not listed above, including every other quality, is
                // handed to the moveable builder.
                return moveableVoicing(chordInfor)
            }
        }
    }

    /**
     * Returns a private copy so the case edits in openVoicing never change the table. A missing
     * key yields an all-MUTE array instead of null.
     */
    private fun copyOpenVoicing(chord: String): IntArray {
        if (openVoicing[chord] != null) {
            return openVoicing[chord]!!.copyOf()
        }

        return IntArray(COUNT) { MUTE }
    }

    // Power
    private fun powerVoicing(chordInfor: ChordInfor): IntArray {
        // Builds the two- or three-note shape arithmetically from the root pitch, with no table.
        val root = chordInfor.root
        // The root name becomes a pitch, with the previous root as reference, and that pitch
        // becomes the reference for the next call.
        val rootNum = noteHandler.rootToNum(root, preRootNum)
        preRootNum = rootNum
        val quality = chordInfor.quality

        val voicing = IntArray(COUNT)

        // A low root sits on the lowest string; otherwise everything moves up one string. For root
        // r below Note.A_2 the array from s6 up is r, r+7, MUTE, MUTE, MUTE, MUTE, with r+14 on s4
        // for po_a9. From Note.A_2 up it is MUTE, r, r+7, and so on.
        if (rootNum < Note.A_2) {
            voicing[s1] = MUTE
            voicing[s2] = MUTE
            voicing[s3] = MUTE
            // po_a9 adds a note 14 semitones above the root on the next string up. Any other
            // quality leaves that string muted.
            if (quality == "po_a9") voicing[s4] = rootNum + 14
            else voicing[s4] = MUTE
            // ma_6 puts the note 9 semitones up in place of the one 7 up. This only happens when
            // POWER is requested directly, since "ma_6" has no "po".
            if (quality == "ma_6") voicing[s5] = rootNum + 9
            else voicing[s5] = rootNum + 7
            voicing[s6] = rootNum
        } else {
            voicing[s1] = MUTE
            voicing[s2] = MUTE
            if (quality == "po_a9") voicing[s3] = rootNum + 14
            else voicing[s3] = MUTE
            if (quality == "ma_6") voicing[s4] = rootNum + 9
            else voicing[s4] = rootNum + 7
            voicing[s5] = rootNum
            voicing[s6] = MUTE
        }
        return voicing
    }

    // =========================================================================
    // Moveable-voicing related functions =====================================
    // =========================================================================
    private lateinit var moveVoicing: HashMap<String, IntArray>

    /**
     * Creates the moveable table and fills the C-rooted templates, pitches rooted on the A string.
     * "ma_p1" and "mi_p1" are open-position bases that other entries build on. Each entry derives
     * from an earlier key, so order matters. An empty fret list stores a plain copy of the
     * reference under the new name. A fret over 20 sets an absolute pitch, which moveableVoicing
     * still transposes like any other string.
     */
    private fun getBasicRoot5() {
        moveVoicing = HashMap()
        moveVoicing["nut"] = nut

        // 다이어그램에 있는 전체 Quality가 나와있으면 코드별로 분리가 필요함 (예 : ma_7)
        // ma, aug, mi, mi_s5, mi_a9, mi_6, mi_6_9, mi_7, mi_7_s5, mi_9
        // mi_ma7, mi_ma9, mi_a11, mi_11, dim, dim_7, mi_b5, dom_7, dom_9, dom_7_s11
        // dom_9_s11, dom_13, dom_7_b5, dom_7_s5, dom_9_b5, dom_9_s5, dom_7_b9
        // dom_7_b9_b5, dom_7_b9_s11, dom_7_b9_s5, dom_7_s9, dom_7_s9_b5, dom_7_s9_s11
        // dom_7_s9_s5, dom_13_b9, dom_13_s9, sus2, sus4
        // sus4 applied dom
        makeVoicing(moveVoicing, "C", "ma", "nut", intArrayOf(0, 1, 2, 3, 4, 5),
            intArrayOf(MUTE, 3, 5, 5, 5, MUTE))
        // Open-position C major kept as a separate base; aug, ma_6, mi_p1, mi_9 and dom_7_b9 are
        // built on it.
        makeVoicing(moveVoicing, "C", "ma_p1", "nut", intArrayOf(0, 1, 2, 3, 4, 5),
            intArrayOf(MUTE, 3, 2, 0, 1, MUTE))
        // Raises the G string two frets on the barre C shape, from 5 to 7.
        makeVoicing(moveVoicing, "C", "ma_a9", "ma", intArrayOf(3), intArrayOf(2))
        makeVoicing(moveVoicing, "C", "aug", "ma_p1", intArrayOf(3), intArrayOf(1))
        makeVoicing(moveVoicing, "C", "aug_a9", "aug", intArrayOf(4), intArrayOf(2))
        makeVoicing(moveVoicing, "C", "ma_6", "ma_p1", intArrayOf(3), intArrayOf(2))
        makeVoicing(moveVoicing, "C", "ma_69", "ma_6", intArrayOf(4), intArrayOf(2))
        // Lowers the G string a semitone from the barre major.
        makeVoicing(moveVoicing, "C", "ma_7", "ma", intArrayOf(3), intArrayOf(-1))
        makeVoicing(moveVoicing, "C", "ma_7_b5", "ma_7", intArrayOf(2), intArrayOf(-1))
// TODO : ma_7_s11 is new to display it, is necessary to check the order
        makeVoicing(moveVoicing, "C", "ma_7_s11", "ma_7_b5", intArrayOf(), intArrayOf())
        makeVoicing(moveVoicing, "C", "ma_7_s5", "ma_7", intArrayOf(2), intArrayOf(1))
        // Parallel arrays: the string at each position in the first list gets the fret change at
        // the same position in the second. Here the D string drops 3 and the B string drops 2.
        makeVoicing(moveVoicing, "C", "ma_9", "ma_7", intArrayOf(2, 4), intArrayOf(-3, -2))
        // 66 exceeds 20, so the top string is set to pitch 66 outright instead of being offset.
        makeVoicing(moveVoicing, "C", "ma_9_s11", "ma_9", intArrayOf(5), intArrayOf(66))
        makeVoicing(moveVoicing, "C", "mi", "ma", intArrayOf(4), intArrayOf(-1))
        makeVoicing(moveVoicing, "C", "mi_p1", "ma_p1", intArrayOf(2), intArrayOf(-1))
        makeVoicing(moveVoicing, "C", "mi_a9", "mi", intArrayOf(3), intArrayOf(2))
        makeVoicing(moveVoicing, "C", "mi_s5", "mi", intArrayOf(2), intArrayOf(1))
        makeVoicing(moveVoicing, "C", "mi_6", "mi_p1", intArrayOf(3), intArrayOf(2))
        makeVoicing(moveVoicing, "C", "mi_69", "mi_6", intArrayOf(4), intArrayOf(2))
        makeVoicing(moveVoicing, "C", "mi_7", "mi", intArrayOf(3), intArrayOf(-2))
        makeVoicing(moveVoicing, "C", "mi_7_s5", "mi_7", intArrayOf(2), intArrayOf(1))
        // Built from the open-position minor, not the barre one: the G string gets +3 and the B
        // string +2.
        makeVoicing(moveVoicing, "C", "mi_9", "mi_p1", intArrayOf(3, 4), intArrayOf(3, 2))
        makeVoicing(moveVoicing, "C", "mi_ma7", "mi", intArrayOf(3), intArrayOf(-1))
        // Three strings changed at once: the D string -4, and the G and B strings -1 each.
        makeVoicing(moveVoicing, "C", "mi_ma9", "mi", intArrayOf(2, 3, 4), intArrayOf(-4, -1, -1))
        makeVoicing(moveVoicing, "C", "mi_7_a11", "mi_7", intArrayOf(2), intArrayOf(-2))
// TODO : mi_11 is new to display it, is necessary to check the order
        makeVoicing(moveVoicing, "C", "mi_11", "mi_7_a11", intArrayOf(), intArrayOf())
        makeVoicing(moveVoicing, "C", "dim", "mi", intArrayOf(2), intArrayOf(-1))
        // Diminished seventh from the diminished triad: the G string drops three semitones.
        makeVoicing(moveVoicing, "C", "dim_7", "dim", intArrayOf(3), intArrayOf(-3))
        makeVoicing(moveVoicing, "C", "mi_7_b5", "mi_7", intArrayOf(2), intArrayOf(-1))
        makeVoicing(moveVoicing, "C", "dom_7", "ma", intArrayOf(3), intArrayOf(-2))
        makeVoicing(moveVoicing, "C", "dom_9", "dom_7", intArrayOf(2, 4), intArrayOf(-3, -2))
        makeVoicing(moveVoicing, "C", "dom_7_s11", "dom_7", intArrayOf(2), intArrayOf(-1))
        makeVoicing(moveVoicing, "C", "dom_9_s11", "dom_9", intArrayOf(5), intArrayOf(66))
        makeVoicing(moveVoicing, "C", "dom_13", "dom_9", intArrayOf(5), intArrayOf(69))
// TODO : dom_7_b5 is the same with dom_7_s11 when display, changed for alone display
        makeVoicing(moveVoicing, "C", "dom_7_b5", "dom_7_s11", intArrayOf(), intArrayOf())
        makeVoicing(moveVoicing, "C", "dom_7_s5", "dom_7", intArrayOf(2), intArrayOf(1))
// TODO : aug_7 is the same with dom_7_s5 when display, changed for alone display
        makeVoicing(moveVoicing, "C", "aug_7", "dom_7_s5", intArrayOf(), intArrayOf())
// TODO : dom_9_b5 is the same with dom_9_s11 when display, changed for alone display
        makeVoicing(moveVoicing, "C", "dom_9_b5", "dom_9_s11", intArrayOf(), intArrayOf())
        makeVoicing(moveVoicing, "C", "dom_9_s5", "dom_9", intArrayOf(5), intArrayOf(68))
// TODO : dom_9_b13 is the same with dom_9_s5 when display, changed for alone display
        makeVoicing(moveVoicing, "C", "dom_9_b13", "dom_9_s5", intArrayOf(), intArrayOf())
        // Derived from the open-position major base, not from dom_7.
        makeVoicing(moveVoicing, "C", "dom_7_b9", "ma_p1", intArrayOf(3, 4), intArrayOf(3, 1))
        // Sets the top string to the absolute pitch 66. Entries derived from this one inherit that
        // pitch.
        makeVoicing(moveVoicing, "C", "dom_7_b9b5", "dom_7_b9", intArrayOf(5), intArrayOf(66))
// TODO : dom_7_b9s11 is the same with dom_7_b9b5 when display, changed for alone display
        makeVoicing(moveVoicing, "C", "dom_7_b9s11", "dom_7_b9b5", intArrayOf(), intArrayOf())
        // Builds on the 66 just set: +2 gives 68 on the top string.
        makeVoicing(moveVoicing, "C", "dom_7_b9s5", "dom_7_b9b5", intArrayOf(5), intArrayOf(2))
// TODO : dom_7_b9b13 is the same with dom_7_b9s5 when display, changed for alone display
        makeVoicing(moveVoicing, "C", "dom_7_b9b13", "dom_7_b9s5", intArrayOf(), intArrayOf())
        makeVoicing(moveVoicing, "C", "dom_7_s9", "dom_7_b9", intArrayOf(4), intArrayOf(2))
        makeVoicing(moveVoicing, "C", "dom_7_s9b5", "dom_7_s9", intArrayOf(5), intArrayOf(66))
// TODO : dom_7_s9s11 is the same with dom_7_s9b5 when display, changed for alone display
        makeVoicing(moveVoicing, "C", "dom_7_s9s11", "dom_7_s9b5", intArrayOf(), intArrayOf())
        // Same step as dom_7_b9s5: the inherited 66 on the top string becomes 68.
        makeVoicing(moveVoicing, "C", "dom_7_s9s5", "dom_7_s9b5", intArrayOf(5), intArrayOf(2))
// TODO : dom_7_s9b13 is the same with dom_7_s9s5 when display, changed for alone display
        makeVoicing(moveVoicing, "C", "dom_7_s9b13", "dom_7_s9s5", intArrayOf(), intArrayOf())
        makeVoicing(moveVoicing, "C", "dom_13_b9", "dom_13", intArrayOf(4), intArrayOf(-1))
        makeVoicing(moveVoicing, "C", "dom_13_s9", "dom_13", intArrayOf(4), intArrayOf(1))
        // sus2 and sus4 move the B string two down or one up from the barre major.
        makeVoicing(moveVoicing, "C", "sus2", "ma", intArrayOf(4), intArrayOf(-2))
        makeVoicing(moveVoicing, "C", "sus4", "ma", intArrayOf(4), intArrayOf(1))
// TODO : sus4 applied ma_7, dom_7, dom_9, dom_13, those voicing is necessary to be checked
        makeVoicing(moveVoicing, "C", "ma_7_s4", "sus4", intArrayOf(3), intArrayOf(-1))
        makeVoicing(moveVoicing, "C", "dom_7_s4", "dom_7", intArrayOf(4), intArrayOf(1))
        makeVoicing(moveVoicing, "C", "dom_9_s4", "dom_9", intArrayOf(2), intArrayOf(1))
        makeVoicing(moveVoicing, "C", "dom_13_s4", "dom_13", intArrayOf(2), intArrayOf(1))
        // Derived from dom_13_s4 by lowering the top string a semitone, so it depends on dom_13
        // and dom_13_s4 being built first.
        makeVoicing(moveVoicing, "C", "dom_9_s4_b13", "dom_13_s4", intArrayOf(5), intArrayOf(-1))
        makeVoicing(moveVoicing, "C", "dom_7_s4_b9", "dom_9_s4", intArrayOf(4), intArrayOf(-1))
        makeVoicing(moveVoicing, "C", "dom_13_s4_b9", "dom_13_s4", intArrayOf(4), intArrayOf(-1))
        // Two strings lowered at once, the B string and the top string.
        makeVoicing(moveVoicing, "C", "dom_7_s4_b9b13", "dom_13_s4", intArrayOf(4, 5), intArrayOf(-1, -1))
    }

    /**
     * Adds the G-rooted templates, root on the lowest string, to the map getBasicRoot5 creates. It
     * assumes that map and its "nut" entry already exist.
     */
    private fun getBasicRoot6() {
        // G barre shape fretted from the nut: 3 on the low E, A string muted, 5, 4 and 3 on the D,
        // G and B strings, high E muted.
        makeVoicing(moveVoicing, "G", "ma", "nut", intArrayOf(0, 1, 2, 3, 4, 5),
            intArrayOf(3, MUTE, 5, 4, 3, MUTE))
        // Fills the muted top string with the absolute pitch 69.
        makeVoicing(moveVoicing, "G", "ma_a9", "ma", intArrayOf(5), intArrayOf(69))
        makeVoicing(moveVoicing, "G", "aug", "ma", intArrayOf(4), intArrayOf(1))
        makeVoicing(moveVoicing, "G", "aug_a9", "aug", intArrayOf(5), intArrayOf(69))
        makeVoicing(moveVoicing, "G", "ma_6", "ma", intArrayOf(4), intArrayOf(2))
        makeVoicing(moveVoicing, "G", "ma_69", "ma_6", intArrayOf(5), intArrayOf(69))
        makeVoicing(moveVoicing, "G", "ma_7", "ma", intArrayOf(2), intArrayOf(-1))
        makeVoicing(moveVoicing, "G", "ma_7_b5", "ma_7", intArrayOf(4), intArrayOf(-1))
        makeVoicing(moveVoicing, "G", "ma_7_s5", "ma_7", intArrayOf(4), intArrayOf(1))
        makeVoicing(moveVoicing, "G", "ma_9", "ma_7", intArrayOf(5), intArrayOf(69))
// TODO : ma_7_s11 is the same with ma_7_b5 when display, changed for alone display
        makeVoicing(moveVoicing, "G", "ma_7_s11", "ma_7_b5", intArrayOf(), intArrayOf())
        makeVoicing(moveVoicing, "G", "ma_9_s11", "ma_7_s11", intArrayOf(5), intArrayOf(69))
        makeVoicing(moveVoicing, "G", "ma_7_a13", "ma_7", intArrayOf(4), intArrayOf(2))
        makeVoicing(moveVoicing, "G", "ma_13", "ma_7_a13", intArrayOf(5), intArrayOf(69))
        // Empty lists: ma_13_s11 is stored as an exact copy of ma_13.
        makeVoicing(moveVoicing, "G", "ma_13_s11", "ma_13", intArrayOf(), intArrayOf())
        makeVoicing(moveVoicing, "G", "mi", "ma", intArrayOf(3), intArrayOf(-1))
        makeVoicing(moveVoicing, "G", "mi_a9", "mi", intArrayOf(2), intArrayOf(2))
        makeVoicing(moveVoicing, "G", "mi_s5", "mi", intArrayOf(4), intArrayOf(1))
        makeVoicing(moveVoicing, "G", "mi_6", "mi", intArrayOf(2), intArrayOf(-3))
        // One string offset and one absolute pitch in the same call.
        makeVoicing(moveVoicing, "G", "mi_69", "mi", intArrayOf(4, 5), intArrayOf(2, 69))
        makeVoicing(moveVoicing, "G", "mi_7", "mi", intArrayOf(2), intArrayOf(-2))
        makeVoicing(moveVoicing, "G", "mi_7_s5", "mi_7", intArrayOf(4), intArrayOf(1))
        makeVoicing(moveVoicing, "G", "mi_9", "mi_7", intArrayOf(5), intArrayOf(69))
        makeVoicing(moveVoicing, "G", "mi_ma7", "mi", intArrayOf(2), intArrayOf(-1))
        makeVoicing(moveVoicing, "G", "mi_ma9", "mi_ma7", intArrayOf(5), intArrayOf(69))
        makeVoicing(moveVoicing, "G", "mi_7_a11", "mi_7", intArrayOf(4), intArrayOf(-2))
        makeVoicing(moveVoicing, "G", "mi_11", "mi_7_a11", intArrayOf(5), intArrayOf(69))
        makeVoicing(moveVoicing, "G", "mi_7_a13", "mi_7", intArrayOf(4), intArrayOf(2))
        makeVoicing(moveVoicing, "G", "mi_13", "mi_7_a13", intArrayOf(5), intArrayOf(69))
        makeVoicing(moveVoicing, "G", "dim", "mi", intArrayOf(4), intArrayOf(-1))
        makeVoicing(moveVoicing, "G", "dim_7", "dim", intArrayOf(2), intArrayOf(-3))
        makeVoicing(moveVoicing, "G", "mi_7_b5", "mi_7", intArrayOf(4), intArrayOf(-1))
        makeVoicing(moveVoicing, "G", "mi_9_b5", "mi_7_b5", intArrayOf(5), intArrayOf(69))
        // Fills the muted A string (index 1) with the absolute pitch 48.
        makeVoicing(moveVoicing, "G", "mi_7_b5_a11", "mi_7_b5", intArrayOf(1), intArrayOf(48))
        makeVoicing(moveVoicing, "G", "mi_11_b5", "mi_7_b5_a11", intArrayOf(5), intArrayOf(69))
        makeVoicing(moveVoicing, "G", "dom_7", "ma", intArrayOf(2), intArrayOf(-2))
        makeVoicing(moveVoicing, "G", "dom_9", "dom_7", intArrayOf(5), intArrayOf(69))
        makeVoicing(moveVoicing, "G", "dom_7_s11", "dom_7", intArrayOf(4), intArrayOf(-1))
        makeVoicing(moveVoicing, "G", "dom_9_s11", "dom_9", intArrayOf(4), intArrayOf(-1))
        makeVoicing(moveVoicing, "G", "dom_13", "dom_9", intArrayOf(4), intArrayOf(2))
        // Absolute pitch 49 on the A string.
        makeVoicing(moveVoicing, "G", "dom_13_s11", "dom_13", intArrayOf(1), intArrayOf(49))
        makeVoicing(moveVoicing, "G", "dom_7_b5", "dom_7", intArrayOf(4), intArrayOf(-1))
        makeVoicing(moveVoicing, "G", "dom_7_s5", "dom_7", intArrayOf(4), intArrayOf(1))
        makeVoicing(moveVoicing, "G", "aug_7", "dom_7_s5", intArrayOf(), intArrayOf())
        makeVoicing(moveVoicing, "G", "dom_9_b5", "dom_9", intArrayOf(4), intArrayOf(-1))
        makeVoicing(moveVoicing, "G", "dom_9_s5", "dom_9", intArrayOf(4), intArrayOf(1))
// TODO : dom_9_b13 is the same with dom_9_s5 when display, changed for alone display
        makeVoicing(moveVoicing, "G", "dom_9_b13", "dom_9_s5", intArrayOf(), intArrayOf())
        // Several altered chords come from dom_9_b5 or dom_9_s5 by moving the top string a
        // semitone.
        makeVoicing(moveVoicing, "G", "dom_7_b9b5", "dom_9_b5", intArrayOf(5), intArrayOf(-1))
        makeVoicing(moveVoicing, "G", "dom_7_s9b5", "dom_9_b5", intArrayOf(5), intArrayOf(1))
        makeVoicing(moveVoicing, "G", "dom_7_b9s5", "dom_9_s5", intArrayOf(5), intArrayOf(-1))
        makeVoicing(moveVoicing, "G", "dom_7_s9s5", "dom_9_s5", intArrayOf(5), intArrayOf(1))
        makeVoicing(moveVoicing, "G", "dom_7_b9", "dom_9", intArrayOf(5), intArrayOf(-1))
        makeVoicing(moveVoicing, "G", "dom_7_s9", "dom_9", intArrayOf(5), intArrayOf(1))
        makeVoicing(moveVoicing, "G", "dom_13_b9", "dom_13", intArrayOf(5), intArrayOf(-1))
        makeVoicing(moveVoicing, "G", "dom_13_s9", "dom_13", intArrayOf(5), intArrayOf(1))
        makeVoicing(moveVoicing, "G", "dom_7_b9s11", "dom_7_b9", intArrayOf(4), intArrayOf(-1))
        makeVoicing(moveVoicing, "G", "dom_7_s9s11", "dom_7_s9", intArrayOf(4), intArrayOf(-1))
// TODO : dom_7_b9b13 is the same with dom_7_b9s5 when display, changed for alone display
        makeVoicing(moveVoicing, "G", "dom_7_b9b13", "dom_7_b9s5", intArrayOf(), intArrayOf())
// TODO : dom_7_s9b13 is the same with dom_7_s9s5 when display, changed for alone display
        makeVoicing(moveVoicing, "G", "dom_7_s9b13", "dom_7_s9s5", intArrayOf(), intArrayOf())
        makeVoicing(moveVoicing, "G", "sus2", "ma", intArrayOf(3), intArrayOf(-2))
        makeVoicing(moveVoicing, "G", "sus4", "ma", intArrayOf(3), intArrayOf(1))
// TODO : sus4 applied ma_7, dom_7, dom_9, dom_13, those voicing is necessary to be checked
        makeVoicing(moveVoicing, "G", "ma_7_s4", "ma_7", intArrayOf(3), intArrayOf(1))
        makeVoicing(moveVoicing, "G", "dom_7_s4", "dom_7", intArrayOf(3), intArrayOf(1))
        makeVoicing(moveVoicing, "G", "dom_9_s4", "dom_9", intArrayOf(3), intArrayOf(1))
        makeVoicing(moveVoicing, "G", "dom_13_s4", "dom_13", intArrayOf(3), intArrayOf(1))
        makeVoicing(moveVoicing, "G", "dom_9_s4_b13", "dom_13_s4", intArrayOf(4), intArrayOf(-1))
        makeVoicing(moveVoicing, "G", "dom_7_s4_b9", "dom_9_s4", intArrayOf(5), intArrayOf(-1))
        makeVoicing(moveVoicing, "G", "dom_13_s4_b9", "dom_13_s4", intArrayOf(5), intArrayOf(-1))
        makeVoicing(moveVoicing, "G", "dom_7_s4_b9b13", "dom_13_s4_b9", intArrayOf(4), intArrayOf(-1))
    }

    /**
     * Copies the reference entry and applies per-string edits. A fret below -20 mutes, so passing
     * MUTE works. A fret above 20 replaces the pitch. A negative fret subtracts and other values
     * add. strings and frets are read as parallel arrays of equal length, and the result is stored
     * under "root:quality", replacing any earlier entry with that key.
     */
    private fun makeVoicing(
        voicingMap: HashMap<String, IntArray>, root: String,
        quality: String, reference: String, strings: IntArray, frets: IntArray) {
        var key = "$root:$reference"
        // "nut" is stored without a root prefix, so that reference is looked up bare.
        if (reference == "nut") key = "nut"
        // A reference not yet in the map makes this call do nothing, with no error.
        val voicing = voicingMap[key] ?: return
        val newKey = "$root:$quality"

        // Copy first so the reference entry is left unchanged.
        val newVoicing = voicing.copyOf()

        for (i in strings.indices) {
            val string = strings[i]
            val fret = frets[i]

            // A fret of 0 falls to the last branch and adds nothing.
            if (fret < -20) {
                newVoicing[string] = MUTE
            } else if (frets[i] > 20) {
                newVoicing[string] = fret
            } else if (frets[i] < 0) {
                newVoicing[string] -= kotlin.math.abs(fret)
            } else {
                newVoicing[string] += fret
            }
        }
        voicingMap[newKey] = newVoicing
    }

    /**
     * Chooses the C or G template for the quality, preferring G when the root pitch lies from
     * Note.F_2 to Note.B_2, and shifts it by keyFinder's distance from the template root. A
     * quality found in neither template goes to otherVoicing. The root pitch is stored as the next
     * reference before any lookup.
     */
    private fun moveableVoicing(chordInfor: ChordInfor): IntArray {
        val root = chordInfor.root
        val rootNum = noteHandler.rootToNum(root, preRootNum)
        preRootNum = rootNum
        val quality = chordInfor.quality

        var standardKey = "C"
        // The range is inclusive at both ends.
        if (rootNum in Note.F_2 .. Note.B_2) standardKey = "G"

        val standardKeyChord = "$standardKey:$quality"
        if (moveVoicing.containsKey(standardKeyChord)) {
            // find distance
            val distance = keyFinder.getDistance(root, standardKey)
            return transpose(moveVoicing[standardKeyChord], distance)
        } else {
            // Change standardKey
            val changedStandardKey = if (standardKey == "C") "G" else "C"
            val changedStandardKeyChord = "$changedStandardKey:$quality"
            if (moveVoicing.containsKey(changedStandardKeyChord)) {
                val distance = keyFinder.getDistance(root, changedStandardKey)
                return transpose(moveVoicing[changedStandardKeyChord], distance)
            }
        }
        // Reached when neither template has the quality. otherVoicing reads preRootNum again after
        // it was just updated here.
        return otherVoicing(chordInfor)
    }

    // =========================================================================
    // Top 4-Voicing related functions ========================================
    // =========================================================================
    private lateinit var top4Voicing: HashMap<String, ArrayList<IntArray>>

    /**
     * For each quality in chordDisplay it builds candidate four-string shapes as intervals from
     * the root, on strings s4..s1 with the two lowest muted. Only formulas of three or more notes
     * get an entry, so shorter ones are missing from the map. The order candidates are added in
     * decides ties in top4Voicing.
     */
    private fun getBasicTop4() {
        top4Voicing = HashMap()

        // Set up the top4's basic voicing
        for (type in noteHandler.chordDisplay()) {
            for (q in type) {
                val formula = chordVoicing.getFormula(q)
                // Formula[0] = root, [1] = 3rd, [2] = 5th
                // [3], [4], [5] is 7th, 9th 11th, follow as formula follow
                val voices = ArrayList<IntArray>()
                // Formulas shorter than three notes are skipped entirely; top4Voicing cannot
                // handle those qualities.
                if (formula.size >= 3) {
                    var root = formula[0]
                    val third = formula[1]
                    var fifth = formula[2]

                    // Triads give three inversions. Each doubles one chord tone at the octave so
                    // four strings sound.
                    if (formula.size == 3) { // Triad
                        // R / 3rd / 5th / R (+12)
                        val voicing1 = IntArray(COUNT)
                        voicing1[s6] = MUTE
                        voicing1[s5] = MUTE
                        voicing1[s4] = root // Root
                        voicing1[s3] = third
                        voicing1[s2] = fifth
                        voicing1[s1] = root + 12
                        // 3rd / 5th / R (+12) / 3rd (+12)
                        val voicing2 = intArrayOf(MUTE, MUTE, third, fifth, root + 12, third + 12)
                        // Fifth dropped an octave below the root: with a 7 for the fifth, the
                        // lowest string gets -5.
                        val voicing3 =
                            intArrayOf(MUTE, MUTE, fifth - 12, root, third, fifth)
                        voices.add(voicing1)
                        voices.add(voicing2)
                        voices.add(voicing3)
                    } else if (formula.size == 4 && formula[3] > 12) { // Fourth note lies above the octave
                        // Brought down an octave so it can sit under the fifth in voicing2, and
                        // back up for the top of voicing1.
                        val lowFourthNote = formula[3] - 12
                        // Form is R 3rd 5th, fourth note on top
                        val voicing1 =
                            intArrayOf(MUTE, MUTE, root, third, fifth, lowFourthNote + 12)
                        // Form is fourth note (-12) 5th R (+12) 3rd (+12)
                        val voicing2 = intArrayOf(
                            MUTE, MUTE, lowFourthNote, fifth, root + 12, third + 12
                        )
                        voices.add(voicing1)
                        voices.add(voicing2)
                    } else {
                        // Upper tensions take the place of the root and the 5th
                        val seventh: Int
                        // Four-note shapes drop tones. A 9th chord uses the 9th an octave down in
                        // place of the root. An 11th chord also uses the 11th in place of the
                        // fifth. A 13th chord uses the 9th for the root and the 13th (formula[6])
                        // for the fifth, leaving the 11th out.
                        when (formula.size) {
                            4 -> seventh = formula[3] // Seventh Chord
                            5 -> { // 9th
                                seventh = formula[3]
                                root = formula[4] - 12
                            }
                            6 -> { // 11th
                                seventh = formula[3]
                                root = formula[4] - 12
                                fifth = formula[5] - 12
                            }
                            7 -> { // 13th
                                seventh = formula[3]
                                root = formula[4] - 12
                                fifth = formula[6] - 12
                            }
                            else -> seventh = MUTE
                        }
                        // Form is R 5th 7th 3rd (+12)
                        val voicing1 = intArrayOf(
                            MUTE, MUTE, root, fifth, seventh, third + 12
                        )
                        // Form is 3rd 7th R (+12) 5th (+12)
                        val voicing2 = intArrayOf(
                            MUTE, MUTE, third, seventh, root + 12, fifth + 12
                        )
                        // Form is 5th R (+12) 3rd (+12) 7th (+12)
                        val voicing3 = intArrayOf(
                            MUTE, MUTE, fifth, root + 12, third + 12, seventh + 12
                        )
                        // Form is 7th (-12) 3rd 5th R (+12)
                        val voicing4 = intArrayOf(
                            MUTE, MUTE, seventh - 12, third, fifth, root + 12
                        )
                        // Order added is voicing2, voicing4, voicing3, voicing1. With two or more
                        // in range, top4Voicing takes the first within 2 semitones of the previous
                        // top note, or the first of the equally closest ones.
                        if (checkTop4Voicing(voicing2)) voices.add(voicing2)
                        if (checkTop4Voicing(voicing4)) voices.add(voicing4)
                        if (checkTop4Voicing(voicing3)) voices.add(voicing3)
                        if (checkTop4Voicing(voicing1)) voices.add(voicing1)
                    }
                    top4Voicing[q] = voices
                }
            }
        }
    }

    /**
     * Rejects a shape whose top string is exactly 13 semitones above its lowest sounding string
     * (s4). For example s4 = 3 and s1 = 16 is dropped, while 3 and 15 is kept.
     */
    private fun checkTop4Voicing(voices: IntArray): Boolean {
        val rootOct = voices[s1] - voices[s4]
        if (rootOct == 13) return false
        return true
    }

    /**
     * Moves every stored shape to the chord root, keeps those whose top note lands in
     * Note.G_4..Note.E_5, and returns the one whose top note is nearest the previous one. The
     * quality must have a table entry, otherwise the !! throws NullPointerException.
     */
    private fun top4Voicing(chordInfor: ChordInfor): IntArray {
        val root = chordInfor.root
        val quality = chordInfor.quality
        // A new list holding the same arrays. Each is copied before shifting below, so the stored
        // table keeps its intervals.
        var voicingSet = ArrayList(top4Voicing[quality]!!)

        // Adjust each set to fit the top note range (G4 ~ E5)
        val tempRootInt = getTop4RootInt(root)
        // A manual index loop because shapes are removed while walking the list.
        var loop = 0
        while (loop < voicingSet.size) {
            val tempSet = IntArray(COUNT)
            System.arraycopy(voicingSet[loop], 0, tempSet, 0, COUNT)
            // At most one octave correction. With root 60 and a top interval of 19 the top is 79;
            // if that exceeds Note.E_5 the root becomes 48 and the top 67. That shape is kept only
            // if 67 then lies within range.
            val fittedRootInt: Int = when {
                tempSet[s1] + tempRootInt < Note.G_4 -> tempRootInt + 12
                tempSet[s1] + tempRootInt > Note.E_5 -> tempRootInt - 12
                else -> tempRootInt
            }
            // Every entry other than MUTE is shifted, negative intervals such as seventh - 12
            // included. This is why transpose, which shifts only entries >= 0, is not used here.
            for (string in tempSet.indices) {
                if (tempSet[string] != MUTE) {
                    tempSet[string] += fittedRootInt
                }
            }
            // The shifted copy replaces the list entry so later steps see pitches, not intervals.
            voicingSet[loop] = tempSet
            // Still out of range after the correction: remove it, and step back so the element
            // that moved into this slot is checked next.
            if (tempSet[s1] < Note.G_4 || tempSet[s1] > Note.E_5) {
                voicingSet.removeAt(loop)
                loop--
            }
            loop++
        }

        // If there are not made usable voicing matches (the voicing out of range
        // So, output other voicing immediately
        if (voicingSet.size == 0) {
            // No shape fits the top range, so the chord is voiced from its raw formula instead.
            return otherVoicing(chordInfor)
        }
        // There is only one in the voicing set
        if (voicingSet.size == 1) {
            // A single candidate is used as is and becomes the new reference top note.
            preTopNote = voicingSet[0][s1]
            return voicingSet[0]
        }
        // Which one is best to set
        val distance = ArrayList<Int>()
        // Returns early on the first candidate whose top is within 2 semitones of the previous
        // one. With previous 69 and tops 72 then 67, 72 is 3 away and is recorded, then 67 is 2
        // away and is returned.
        for (loop2 in voicingSet.indices) {
            val dis = voicingSet[loop2][s1] - preTopNote
            if (kotlin.math.abs(dis) < 3) {
                preTopNote = voicingSet[loop2][s1]
                return voicingSet[loop2]
            } else distance.add(kotlin.math.abs(dis))
        }
        // Reached only when no early return happened, so distance holds one value per candidate in
        // list order. indexOf picks the first of any tied minimum.
        val minDistance = Collections.min(distance)
        preTopNote = voicingSet[distance.indexOf(minDistance)][s1]
        return voicingSet[distance.indexOf(minDistance)]
    }

    // =========================================================================
    // Mid 4-Voicing related functions ========================================
    // =========================================================================
    private lateinit var mid4Voicing: HashMap<String, ArrayList<IntArray>>

    /**
     * Same construction as getBasicTop4, but on the middle strings s5..s2 with the lowest and
     * highest strings muted. Again only formulas of three or more notes produce an entry, and the
     * add order decides ties in mid4Voicing.
     */
    private fun getBasicMid4() {
        mid4Voicing = HashMap()

        // Set up the mid4's basic voicing
        for (type in noteHandler.chordDisplay()) {
            for (q in type) {
                val formula = chordVoicing.getFormula(q)
                // Formula[0] = root, [1] = 3rd, [2] = 5th
                // [3], [4], [5] is 7th, 9th 11th, follow as formula follow
                val voices = ArrayList<IntArray>()
                if (formula.size >= 3) {
                    var root = formula[0]
                    val third = formula[1]
                    var fifth = formula[2]
                    // Triad inversions one string lower than in Top 4: root on s5, doubled root on
                    // s2.
                    if (formula.size == 3) { // Triad
                        // R / 3rd / 5th / R (+12)
                        val voicing1 = IntArray(COUNT)
                        voicing1[s6] = MUTE
                        voicing1[s5] = root // Root
                        voicing1[s4] = third
                        voicing1[s3] = fifth
                        voicing1[s2] = root + 12
                        voicing1[s1] = MUTE
                        // 3rd / 5th / R (+12) / 3rd (+12)
                        val voicing2 = intArrayOf(MUTE, third, fifth, root + 12, third + 12, MUTE)
                        // Fifth dropped an octave below the root, as in the Top 4 third inversion.
                        val voicing3 = intArrayOf(MUTE, fifth - 12, root, third, fifth, MUTE)
                        voices.add(voicing1)
                        voices.add(voicing2)
                        voices.add(voicing3)
                    } else if (formula.size == 4 && formula[3] > 12) { // Fourth note lies above the octave
                        // The added tone an octave down, used under the fifth in voicing2 and
                        // restored in voicing1.
                        val lowFourthNote = formula[3] - 12
                        // Form is R 3rd 5th, fourth note on top
                        val voicing1 = intArrayOf(MUTE, root, third,
                                fifth, lowFourthNote + 12, MUTE)
                        // Form is fourth note (-12) 5th R (+12) 3rd (+12)
                        val voicing2 = intArrayOf(MUTE, lowFourthNote, fifth,
                                root + 12, third + 12, MUTE)
                        voices.add(voicing1)
                        voices.add(voicing2)
                    } else {
                        // Upper tensions take the place of the root and the 5th
                        val seventh: Int
                        // Same tone substitutions as Top 4: the 9th replaces the root, and the
                        // 11th or 13th replaces the fifth.
                        when (formula.size) {
                            4 -> seventh = formula[3] // Seventh Chord
                            5 -> { // 9th
                                seventh = formula[3]
                                root = formula[4] - 12
                            }
                            6 -> { // 11th
                                seventh = formula[3]
                                root = formula[4] - 12
                                fifth = formula[5] - 12
                            }
                            7 -> { // 13th
                                seventh = formula[3]
                                root = formula[4] - 12
                                fifth = formula[6] - 12
                            }
                            else -> seventh = MUTE
                        }
                        // Form is R 5th 7th 3rd (+12)
                        val voicing1 = intArrayOf(MUTE, root, fifth,
                                seventh, third + 12, MUTE)
                        // Form is 3rd 7th R (+12) 5th (+12)
                        val voicing2 = intArrayOf(MUTE, third, seventh,
                                root + 12, fifth + 12, MUTE)
                        // Form is 5th R (+12) 3rd (+12) 7th (+12)
                        val voicing3 = intArrayOf(MUTE, fifth, root + 12,
                                third + 12, seventh + 12, MUTE)
                        // Form is 7th (-12) 3rd 5th R (+12)
                        val voicing4 = intArrayOf(MUTE, seventh - 12, third,
                                fifth, root + 12, MUTE)
                        // Added in the order 2, 4, 3, 1, which sets the tie order for selection.
                        if (checkMidVoicing(voicing2)) voices.add(voicing2)
                        if (checkMidVoicing(voicing4)) voices.add(voicing4)
                        if (checkMidVoicing(voicing3)) voices.add(voicing3)
                        if (checkMidVoicing(voicing1)) voices.add(voicing1)
                    }
                    mid4Voicing[q] = voices
                }
            }
        }
    }

    /**
     * Rejects a shape whose s2 pitch is exactly 13 semitones above its s5 pitch, the outer strings
     * of the middle four.
     */
    private fun checkMidVoicing(voices: IntArray): Boolean {
        val rootOct = voices[s2] - voices[s5]
        if (rootOct == 13) return false
        return true
    }

    /**
     * Shifts the stored interval shapes to the root, keeps those whose s2 note lands in
     * Note.D_4..Note.A_4, and returns the one nearest the previous s2 pitch. The !! requires the
     * quality to be in the Mid 4 table.
     */
    private fun mid4Voicing(chordInfor: ChordInfor): IntArray {
        val root = chordInfor.root
        val quality = chordInfor.quality
        // Shallow list copy; each array is copied again before it is shifted, so the table is left
        // unchanged.
        val voicingSet = ArrayList(mid4Voicing[quality]!!)

        // Adjust each set to fit the second string note range (D4 ~ A4)
        val tempRootInt = getMid4RootInt(root)
        // Index-based loop so entries can be removed in place.
        var indexes = 0
        while (indexes < voicingSet.size) {
            // set list according to the root note
            val tempSet = IntArray(COUNT)
            System.arraycopy(voicingSet[indexes], 0, tempSet, 0, COUNT)
            // One octave correction at most, judged on the second string rather than the top one.
            val fittedRootInt: Int = when {
                tempSet[s2] + tempRootInt < Note.D_4 -> tempRootInt + 12
                tempSet[s2] + tempRootInt > Note.A_4 -> tempRootInt - 12
                else -> tempRootInt
            }
            // Shifts negative intervals too; only MUTE is left alone.
            for (string in tempSet.indices) {
                if (tempSet[string] != MUTE) {
                    tempSet[string] += fittedRootInt
                }
            }
            voicingSet[indexes] = tempSet
            // Still outside the range: drop it and revisit the same index.
            if (tempSet[s2] < Note.D_4 || tempSet[s2] > Note.A_4) {
                // Except list
                voicingSet.removeAt(indexes)
                indexes--
            }
            indexes++
        }
        // If there are not made usable voicing matches (the voicing out of range
        // So, output other voicing immediately
        if (voicingSet.size == 0) {
            // Every shape fell out of range, so the formula fallback is used.
            return otherVoicing(chordInfor)
        }
        // There is only one in the voicing set
        if (voicingSet.size == 1) {
            // A lone candidate is taken and becomes the new reference s2 pitch.
            preMidNote = voicingSet[0][s2]
            return voicingSet[0]
        }
        // Which one is best to set
        val distance = ArrayList<Int>()
        // First candidate within 2 semitones of the previous s2 note wins immediately.
        for (loop2 in voicingSet.indices) {
            val dis = voicingSet[loop2][s2] - preMidNote
            if (kotlin.math.abs(dis) < 3) {
                preMidNote = voicingSet[loop2][s2]
                return voicingSet[loop2]
            } else {
                distance.add(kotlin.math.abs(dis))
            }
        }
        // Nearest of the rest; indexOf gives the earliest of equal distances.
        val minDistance = Collections.min(distance)
        preMidNote = voicingSet[distance.indexOf(minDistance)][s2]
        return voicingSet[distance.indexOf(minDistance)]
    }

    // -------------------------------------------------------------------------
    // Big Band voicing functions
    // -------------------------------------------------------------------------
    private fun bigVoicing(chordInfor: ChordInfor): IntArray {
        // Picks shapes by quality from a literal table of root-relative intervals. Each shape is
        // moved so its lowest note falls near Note.G_2..Note.E_3, and the one whose lowest string
        // is closest to the previous low note is returned. A quality not in the table goes to
        // moveableVoicing.
        val root = chordInfor.root
        // The root pitch is computed from preRootNum but not written back, so this style does not
        // move the reference root.
        val rootNum = noteHandler.rootToNum(root, preRootNum)

        val quality = chordInfor.quality
        val voicing = ArrayList<IntArray>()
        // The index 0 value is the bass interval and may be negative, e.g. -5 puts the fifth below
        // the root. Shapes use strings s6..s2 at most, never s1. The arrays are created fresh on
        // each call, so adjusting them in place below does not affect later calls.
        when(quality) {
            "ma" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 12, MUTE, MUTE))
                voicing.add(intArrayOf(0, 7, MUTE, 16, MUTE, MUTE))
                voicing.add(intArrayOf(4, MUTE, 12, 19, MUTE, MUTE))
            }
            "ma_a9" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 12, MUTE, MUTE))
                voicing.add(intArrayOf(0, 7, MUTE, 16, MUTE, MUTE))
                voicing.add(intArrayOf(4, MUTE, 12, 19, MUTE, MUTE))
            }
            "ma_9_s11" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 11, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 11, 16, MUTE, MUTE))
            }
            "ma_6" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 9, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 9, 16, MUTE, MUTE))
            }
            "ma_69" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 9, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 9, 16, MUTE, MUTE))
            }
            "ma_7" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 11, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 11, 16, MUTE, MUTE))
            }
            "ma_9" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 11, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 11, 16, MUTE, MUTE))
            }
            "ma_13" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 11, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 11, 16, MUTE, MUTE))
            }
            "ma_7_b5" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 11, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 11, 16, MUTE, MUTE))
            }
            "ma_7_s5" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 11, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 11, 16, MUTE, MUTE))
            }
            "ma_7_s11" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 11, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 11, 16, MUTE, MUTE))
            }
            "ma_13_s11" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 11, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 11, 16, MUTE, MUTE))
            }
            "ma_7_a13" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 11, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 11, 16, MUTE, MUTE))
            }
            "mi" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 12, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 7, 15, MUTE, MUTE))
                voicing.add(intArrayOf(3, MUTE, 12, 19, MUTE, MUTE))
            }
            "mi_a9" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 12, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 7, 15, MUTE, MUTE))
                voicing.add(intArrayOf(3, MUTE, 12, 19, MUTE, MUTE))
            }
            "mi_s5", "mi_7_s5" -> {
                // Two qualities share one case: the same three shapes serve mi_s5 and mi_7_s5.
                voicing.add(intArrayOf(-4, 3, MUTE, 12, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 8, 15, MUTE, MUTE))
                voicing.add(intArrayOf(3, MUTE, 12, 20, MUTE, MUTE))
            }
            "mi_6" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 9, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 9, 15, MUTE, MUTE))
            }
            "mi_69" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 9, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 9, 15, MUTE, MUTE))
            }
            "mi_7" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 15, MUTE, MUTE))
            }
            "mi_9" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 15, MUTE, MUTE))
            }
            "mi_13" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 15, MUTE, MUTE))
            }
            "mi_ma7" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 12, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 7, 15, MUTE, MUTE))
                voicing.add(intArrayOf(3, MUTE, 12, 19, MUTE, MUTE))
            }
            "mi_ma9" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 12, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 7, 15, MUTE, MUTE))
                voicing.add(intArrayOf(3, MUTE, 12, 19, MUTE, MUTE))
            }
            "mi_7_a11" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 15, MUTE, MUTE))
            }
            "mi_7_a13" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 15, MUTE, MUTE))
            }
            "mi_11_b5" -> {
                voicing.add(intArrayOf(-6, MUTE, 3, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 15, 18, MUTE))
            }
            "mi_7_b5_a11" -> {
                voicing.add(intArrayOf(-6, MUTE, 3, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 15, 18, MUTE))
            }
            "mi_7_b5" -> {
                voicing.add(intArrayOf(-6, MUTE, 3, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 15, 18, MUTE))
            }
            "mi_9_b5" -> {
                voicing.add(intArrayOf(-6, MUTE, 3, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 15, 18, MUTE))
            }
            "mi_7_b5b13" -> {
                voicing.add(intArrayOf(-6, MUTE, 3, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 15, 18, MUTE))
            }
            "dim" -> {
                voicing.add(intArrayOf(-6, MUTE, 3, 9, MUTE, MUTE))
                voicing.add(intArrayOf(-3, MUTE, 6, 0, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 9, 15, MUTE, MUTE))
                voicing.add(intArrayOf(3, MUTE, 12, 18, MUTE, MUTE))
            }
            "dim_7" -> {
                voicing.add(intArrayOf(-6, MUTE, 3, 9, MUTE, MUTE))
                voicing.add(intArrayOf(-3, MUTE, 6, 0, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 9, 15, MUTE, MUTE))
                voicing.add(intArrayOf(3, MUTE, 12, 18, MUTE, MUTE))
            }
            "aug" -> {
                voicing.add(intArrayOf(-4, MUTE, 4, 12, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 8, 16, MUTE, MUTE))
                voicing.add(intArrayOf(4, MUTE, 12, 20, MUTE, MUTE))
            }
            "aug_a9" -> {
                voicing.add(intArrayOf(-4, MUTE, 4, 12, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 8, 16, MUTE, MUTE))
                voicing.add(intArrayOf(4, MUTE, 12, 20, MUTE, MUTE))
            }
            "dom_7" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, MUTE, MUTE))
            }
            "dom_9" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, MUTE, MUTE))
            }
            "dom_13" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, MUTE, MUTE))
            }
            "aug_7" -> {
                // Qualities with a single shape skip any real choice; it is always returned.
                voicing.add(intArrayOf(0, MUTE, 10, 16, 20, MUTE))
            }
            "dom_7_s5", "dom_9_s5" -> {
                voicing.add(intArrayOf(0, MUTE, 10, 16, 20, MUTE))
            }
            "dom_7_b9b13" -> {
                voicing.add(intArrayOf(0, MUTE, 10, 16, 20, MUTE))
            }
            "dom_9_b13" -> {
                voicing.add(intArrayOf(0, MUTE, 10, 16, 20, MUTE))
            }
            "dom_7_b9s5" -> {
                voicing.add(intArrayOf(0, MUTE, 10, 16, 20, MUTE))
            }
            "dom_7_s9b13" -> {
                voicing.add(intArrayOf(0, MUTE, 10, 16, 20, MUTE))
            }
            "dom_7_s9s5" -> {
                voicing.add(intArrayOf(0, MUTE, 10, 16, 20, MUTE))
            }
            "dom_7_s11" -> {
                voicing.add(intArrayOf(-6, MUTE, 4, 10, 12, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, 18, MUTE))
            }
            "dom_9_s11" -> {
                voicing.add(intArrayOf(-6, MUTE, 4, 10, 12, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, 18, MUTE))
            }
            "dom_7_b9s11" -> {
                voicing.add(intArrayOf(-6, MUTE, 4, 10, 12, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, 18, MUTE))
            }
            "dom_7_s9s11" -> {
                voicing.add(intArrayOf(-6, MUTE, 4, 10, 12, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, 18, MUTE))
            }
            "dom_13_s11" -> {
                voicing.add(intArrayOf(-6, MUTE, 4, 10, 12, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, 18, MUTE))
            }
            "dom_7_b5" -> {
                voicing.add(intArrayOf(-6, MUTE, 4, 10, 12, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, 18, MUTE))
            }
            "dom_7_b9b5" -> {
                voicing.add(intArrayOf(-6, MUTE, 4, 10, 12, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, 18, MUTE))
            }
            "dom_7_s9b5" -> {
                voicing.add(intArrayOf(-6, MUTE, 4, 10, 12, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, 18, MUTE))
            }
            "dom_9_b5" -> {
                voicing.add(intArrayOf(-6, MUTE, 4, 10, 12, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, 18, MUTE))
            }
        }

        // No voicing for this quality: fall back to the moveable voicing
        if (voicing.size == 0) {
            // No case matched, and the when has no else, so the list is empty.
            return moveableVoicing(chordInfor)
        }

        // Fit the lowest note into G2 ~ E3 and pick the one nearest the previous low note
        val distance = ArrayList<Int>()
        // A single octave correction per shape, judged on the bass. Unlike Top 4 and Mid 4, a
        // shape still outside the range after it is not removed.
        var fittedRootInt: Int
        for (loop in voicing.indices) {
            val shape = voicing[loop]
            val low = shape[s6] + rootNum
            // With rootNum 48 and a bass interval of -5, the low note is 43. If that is under
            // Note.G_2 the shift becomes 60 and the bass 55.
            fittedRootInt = when {
                low < Note.G_2 -> rootNum + 12
                low > Note.E_3 -> rootNum - 12
                else -> rootNum
            }
            // Every non-MUTE entry, negative ones included, receives the same shift.
            for (string in shape.indices) {
                if (shape[string] != MUTE) {
                    shape[string] += fittedRootInt
                }
            }
            // Distance is measured on the bass string against the previous low note.
            distance.add(kotlin.math.abs(shape[s6] - preLowNote))
        }
        // The first of any tied minimum is chosen, and its bass becomes the reference for the next
        // Big Band or Jazz chord.
        val minDistance = Collections.min(distance)
        preLowNote = voicing[distance.indexOf(minDistance)][s6]
        return voicing[distance.indexOf(minDistance)]
    }

    // -------------------------------------------------------------------------
    // Jazz voicing functions
    // -------------------------------------------------------------------------
    private fun jazzVoicing(chord: ChordInfor): IntArray {
        // Same steps as bigVoicing. The table below has the same quality cases and shapes as
        // bigVoicing's, so a change meant for both styles must be made in each.
        val root = chord.root
        // Read from preRootNum but not stored back, as in bigVoicing.
        val rootNum = noteHandler.rootToNum(root, preRootNum)

        val quality = chord.quality
        val voicing = ArrayList<IntArray>()
        // Intervals from the root, bass first, built fresh each call and shifted in place below.
        when(quality) {
            "ma" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 12, MUTE, MUTE))
                voicing.add(intArrayOf(0, 7, MUTE, 16, MUTE, MUTE))
                voicing.add(intArrayOf(4, MUTE, 12, 19, MUTE, MUTE))
            }
            "ma_a9" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 12, MUTE, MUTE))
                voicing.add(intArrayOf(0, 7, MUTE, 16, MUTE, MUTE))
                voicing.add(intArrayOf(4, MUTE, 12, 19, MUTE, MUTE))
            }
            "ma_9_s11" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 11, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 11, 16, MUTE, MUTE))
            }
            "ma_6" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 9, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 9, 16, MUTE, MUTE))
            }
            "ma_69" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 9, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 9, 16, MUTE, MUTE))
            }
            "ma_7" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 11, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 11, 16, MUTE, MUTE))
            }
            "ma_9" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 11, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 11, 16, MUTE, MUTE))
            }
            "ma_13" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 11, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 11, 16, MUTE, MUTE))
            }
            "ma_7_b5" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 11, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 11, 16, MUTE, MUTE))
            }
            "ma_7_s5" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 11, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 11, 16, MUTE, MUTE))
            }
            "ma_7_s11" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 11, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 11, 16, MUTE, MUTE))
            }
            "ma_13_s11" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 11, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 11, 16, MUTE, MUTE))
            }
            "ma_7_a13" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 11, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 11, 16, MUTE, MUTE))
            }
            "mi" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 12, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 7, 15, MUTE, MUTE))
                voicing.add(intArrayOf(3, MUTE, 12, 19, MUTE, MUTE))
            }
            "mi_a9" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 12, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 7, 15, MUTE, MUTE))
                voicing.add(intArrayOf(3, MUTE, 12, 19, MUTE, MUTE))
            }
            "mi_s5", "mi_7_s5" -> {
                // One case covers both mi_s5 and mi_7_s5.
                voicing.add(intArrayOf(-4, 3, MUTE, 12, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 8, 15, MUTE, MUTE))
                voicing.add(intArrayOf(3, MUTE, 12, 20, MUTE, MUTE))
            }
            "mi_6" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 9, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 9, 15, MUTE, MUTE))
            }
            "mi_69" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 9, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 9, 15, MUTE, MUTE))
            }
            "mi_7" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 15, MUTE, MUTE))
            }
            "mi_9" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 15, MUTE, MUTE))
            }
            "mi_13" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 15, MUTE, MUTE))
            }
            "mi_ma7" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 12, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 7, 15, MUTE, MUTE))
                voicing.add(intArrayOf(3, MUTE, 12, 19, MUTE, MUTE))
            }
            "mi_ma9" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 12, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 7, 15, MUTE, MUTE))
                voicing.add(intArrayOf(3, MUTE, 12, 19, MUTE, MUTE))
            }
            "mi_7_a11" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 15, MUTE, MUTE))
            }
            "mi_7_a13" -> {
                voicing.add(intArrayOf(-5, MUTE, 3, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 15, MUTE, MUTE))
            }
            "mi_11_b5" -> {
                voicing.add(intArrayOf(-6, MUTE, 3, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 15, 18, MUTE))
            }
            "mi_7_b5_a11" -> {
                voicing.add(intArrayOf(-6, MUTE, 3, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 15, 18, MUTE))
            }
            "mi_7_b5" -> {
                voicing.add(intArrayOf(-6, MUTE, 3, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 15, 18, MUTE))
            }
            "mi_9_b5" -> {
                voicing.add(intArrayOf(-6, MUTE, 3, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 15, 18, MUTE))
            }
            "mi_7_b5b13" -> {
                voicing.add(intArrayOf(-6, MUTE, 3, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 15, 18, MUTE))
            }
            "dim" -> {
                voicing.add(intArrayOf(-6, MUTE, 3, 9, MUTE, MUTE))
                voicing.add(intArrayOf(-3, MUTE, 6, 0, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 9, 15, MUTE, MUTE))
                voicing.add(intArrayOf(3, MUTE, 12, 18, MUTE, MUTE))
            }
            "dim_7" -> {
                voicing.add(intArrayOf(-6, MUTE, 3, 9, MUTE, MUTE))
                voicing.add(intArrayOf(-3, MUTE, 6, 0, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 9, 15, MUTE, MUTE))
                voicing.add(intArrayOf(3, MUTE, 12, 18, MUTE, MUTE))
            }
            "aug" -> {
                voicing.add(intArrayOf(-4, MUTE, 4, 12, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 8, 16, MUTE, MUTE))
                voicing.add(intArrayOf(4, MUTE, 12, 20, MUTE, MUTE))
            }
            "aug_a9" -> {
                voicing.add(intArrayOf(-4, MUTE, 4, 12, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 8, 16, MUTE, MUTE))
                voicing.add(intArrayOf(4, MUTE, 12, 20, MUTE, MUTE))
            }
            "dom_7" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, MUTE, MUTE))
            }
            "dom_9" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, MUTE, MUTE))
            }
            "dom_13" -> {
                voicing.add(intArrayOf(-5, MUTE, 4, 10, MUTE, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, MUTE, MUTE))
            }
            "aug_7" -> {
                voicing.add(intArrayOf(0, MUTE, 10, 16, 20, MUTE))
            }
            "dom_7_s5", "dom_9_s5" -> {
                voicing.add(intArrayOf(0, MUTE, 10, 16, 20, MUTE))
            }
            "dom_7_b9b13" -> {
                voicing.add(intArrayOf(0, MUTE, 10, 16, 20, MUTE))
            }
            "dom_9_b13" -> {
                voicing.add(intArrayOf(0, MUTE, 10, 16, 20, MUTE))
            }
            "dom_7_b9s5" -> {
                voicing.add(intArrayOf(0, MUTE, 10, 16, 20, MUTE))
            }
            "dom_7_s9b13" -> {
                voicing.add(intArrayOf(0, MUTE, 10, 16, 20, MUTE))
            }
            "dom_7_s9s5" -> {
                voicing.add(intArrayOf(0, MUTE, 10, 16, 20, MUTE))
            }
            "dom_7_s11" -> {
                voicing.add(intArrayOf(-6, MUTE, 4, 10, 12, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, 18, MUTE))
            }
            "dom_9_s11" -> {
                voicing.add(intArrayOf(-6, MUTE, 4, 10, 12, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, 18, MUTE))
            }
            "dom_7_b9s11" -> {
                voicing.add(intArrayOf(-6, MUTE, 4, 10, 12, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, 18, MUTE))
            }
            "dom_7_s9s11" -> {
                voicing.add(intArrayOf(-6, MUTE, 4, 10, 12, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, 18, MUTE))
            }
            "dom_13_s11" -> {
                voicing.add(intArrayOf(-6, MUTE, 4, 10, 12, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, 18, MUTE))
            }
            "dom_7_b5" -> {
                voicing.add(intArrayOf(-6, MUTE, 4, 10, 12, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, 18, MUTE))
            }
            "dom_7_b9b5" -> {
                voicing.add(intArrayOf(-6, MUTE, 4, 10, 12, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, 18, MUTE))
            }
            "dom_7_s9b5" -> {
                voicing.add(intArrayOf(-6, MUTE, 4, 10, 12, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, 18, MUTE))
            }
            "dom_9_b5" -> {
                voicing.add(intArrayOf(-6, MUTE, 4, 10, 12, MUTE))
                voicing.add(intArrayOf(0, MUTE, 10, 16, 18, MUTE))
            }
        }

        // No voicing for this quality: fall back to the moveable voicing
        if (voicing.size == 0) {
            // Unlisted quality: the moveable builder decides, and may itself fall through to
            // otherVoicing.
            return moveableVoicing(chord)
        }

        // Fit the lowest note into G2 ~ E3 and pick the one nearest the previous low note
        val distance = ArrayList<Int>()
        var fittedRootInt: Int
        // Each shape gets its own octave correction, based on its own bass interval.
        for (loop in voicing.indices) {
            val shape = voicing[loop]
            val low = shape[s6] + rootNum
            // Bass below Note.G_2 raises the root an octave, and above Note.E_3 lowers it; nothing
            // is dropped afterwards.
            fittedRootInt = when {
                low < Note.G_2 -> rootNum + 12
                low > Note.E_3 -> rootNum - 12
                else -> rootNum
            }
            // Shifts every sounding string, negative bass intervals included.
            for (string in shape.indices) {
                if (shape[string] != MUTE) {
                    shape[string] += fittedRootInt
                }
            }
            // Closeness is judged only on the bass string.
            distance.add(kotlin.math.abs(shape[s6] - preLowNote))
        }
        // The earliest of equal distances wins, and its bass becomes the next reference low note.
        val minDistance = Collections.min(distance)
        preLowNote = voicing[distance.indexOf(minDistance)][s6]
        return voicing[distance.indexOf(minDistance)]
    }

    // =========================================================================
    // Other-voicing related functions ========================================
    // =========================================================================
    private fun otherVoicing(chordInfor: ChordInfor): IntArray {
        // Last fallback. It voices the raw formula as root-relative intervals, then shifts it to
        // the root's pitch. A sharp root is spelled as its flat, as in the lists below.
        val root = convertSharpFlat(chordInfor.root)
        val quality = chordInfor.quality
        // Intervals for the quality. Their count decides which string layout the builders use.
        val formula = chordVoicing.getFormula(quality)
        // A root in neither list below leaves this array as created, all zeros.
        var voicing: IntArray? = IntArray(COUNT)
        // Roots from C to F and their flats try the A-string layout first. The other roots try the
        // low-E-string layout first, and each falls back to the other builder when the first
        // returns null.
        when (root) {
            "C", "D", "E", "F", "Db", "Eb", "Gb" -> {
                voicing = getFormulaC(formula)
                // null means the formula had fewer than two notes. The other builder returns null
                // for the same sizes, so both fail together.
                if (voicing == null) {
                    voicing = getFormulaG(formula)
                }
            }
            "A", "B", "G", "Ab", "Bb" -> {
                voicing = getFormulaG(formula)
                if (voicing == null) {
                    voicing = getFormulaC(formula)
                }
            }
        }
        // The formula is built at root zero, so the shift is the root's MIDI number from
        // rootToNum alone. That number is also stored as the new preRootNum.
        preRootNum = noteHandler.rootToNum(root, preRootNum)
        // If both builders returned null, transpose yields an all-MUTE array.
        return transpose(voicing, preRootNum)
    }

    /**
     * Lays a formula of root-relative intervals across the strings with the root on s5, except for
     * formulas of seven or more notes, which start on s6. Fewer notes means more muted strings and
     * more octave doubling. Formulas shorter than two notes give null.
     */
    private fun getFormulaC(formula: IntArray): IntArray? {
        val voicing = IntArray(COUNT)
        when {
            // Seven or more notes: root, 3rd, 7th, 9th, 11th and 13th, one per string, with the
            // 5th left out.
            formula.size > 6 -> {
                voicing[s6] = formula[rootDegreeIndex]
                voicing[s5] = formula[degree3Index]
                voicing[s4] = formula[degree7Index]
                voicing[s3] = formula[degree9Index]
                voicing[s2] = formula[degree11Index]
                voicing[s1] = formula[degree13Index]
            }
            // Six notes: the 5th is dropped and the 11th goes on top.
            formula.size == 6 -> {
                voicing[s6] = MUTE
                voicing[s5] = formula[rootDegreeIndex]
                voicing[s4] = formula[degree3Index]
                voicing[s3] = formula[degree7Index]
                voicing[s2] = formula[degree9Index]
                voicing[s1] = formula[degree11Index]
            }
            // Five notes: the 5th moves an octave up to the top string above the 9th.
            formula.size == 5 -> {
                voicing[s6] = MUTE
                voicing[s5] = formula[rootDegreeIndex]
                voicing[s4] = formula[degree3Index]
                voicing[s3] = formula[degree7Index]
                voicing[s2] = formula[degree9Index]
                voicing[s1] = formula[degree5Index] + 12
            }
            // Four notes: the 3rd is raised an octave to sit above the 7th. The top string is
            // muted.
            formula.size == 4 -> {
                voicing[s6] = MUTE
                voicing[s5] = formula[rootDegreeIndex]
                voicing[s4] = formula[degree5Index]
                voicing[s3] = formula[degree7Index]
                voicing[s2] = formula[degree3Index] + 12
                voicing[s1] = MUTE
            }
            // Triad: root, 5th, root an octave up, then the 3rd an octave up on s2.
            formula.size == 3 -> {
                voicing[s6] = MUTE
                voicing[s5] = formula[rootDegreeIndex]
                voicing[s4] = formula[degree5Index]
                voicing[s3] = formula[rootDegreeIndex] + 12
                voicing[s2] = formula[degree3Index] + 12
                voicing[s1] = MUTE
            }
            // Two notes: the second interval, read through degree3Index, sits between the root and
            // its octave.
            formula.size == 2 -> {
                voicing[s6] = MUTE
                voicing[s5] = formula[rootDegreeIndex]
                voicing[s4] = formula[degree3Index]
                voicing[s3] = formula[rootDegreeIndex] + 12
                voicing[s2] = MUTE
                voicing[s1] = MUTE
            }
            else -> return null
        }
        return voicing
    }

    /**
     * Same sizes as getFormulaC, but the root is always on the lowest string (s6). From three to
     * six notes the A string is muted and upper tones are raised an octave to fit above.
     */
    private fun getFormulaG(formula: IntArray): IntArray? {
        val voicing = IntArray(COUNT)
        when {
            // Seven or more notes use the same one-per-string layout as getFormulaC.
            formula.size > 6 -> {
                voicing[s6] = formula[rootDegreeIndex]
                voicing[s5] = formula[degree3Index]
                voicing[s4] = formula[degree7Index]
                voicing[s3] = formula[degree9Index]
                voicing[s2] = formula[degree11Index]
                voicing[s1] = formula[degree13Index]
            }
            // Six notes: the 3rd and 9th are lifted an octave around the 11th, and the 5th is left
            // out.
            formula.size == 6 -> {
                voicing[s6] = formula[rootDegreeIndex]
                voicing[s5] = MUTE
                voicing[s4] = formula[degree7Index]
                voicing[s3] = formula[degree3Index] + 12
                voicing[s2] = formula[degree11Index]
                voicing[s1] = formula[degree9Index] + 12
            }
            // Five notes: 7th over the root, then the 3rd, 5th and 9th each an octave up.
            formula.size == 5 -> {
                voicing[s6] = formula[rootDegreeIndex]
                voicing[s5] = MUTE
                voicing[s4] = formula[degree7Index]
                voicing[s3] = formula[degree3Index] + 12
                voicing[s2] = formula[degree5Index] + 12
                voicing[s1] = formula[degree9Index] + 12
            }
            // Four notes: root, 7th, then the 3rd and 5th an octave up, with the top string muted.
            formula.size == 4 -> {
                voicing[s6] = formula[rootDegreeIndex]
                voicing[s5] = MUTE
                voicing[s4] = formula[degree7Index]
                voicing[s3] = formula[degree3Index] + 12
                voicing[s2] = formula[degree5Index] + 12
                voicing[s1] = MUTE
            }
            // Triad: root, root an octave up, then the 3rd and 5th an octave up.
            formula.size == 3 -> {
                voicing[s6] = formula[rootDegreeIndex]
                voicing[s5] = MUTE
                voicing[s4] = formula[rootDegreeIndex] + 12
                voicing[s3] = formula[degree3Index] + 12
                voicing[s2] = formula[degree5Index] + 12
                voicing[s1] = MUTE
            }
            // Two notes on the three lowest strings: root, second interval, octave.
            formula.size == 2 -> {
                voicing[s6] = formula[rootDegreeIndex]
                voicing[s5] = formula[degree3Index]
                voicing[s4] = formula[rootDegreeIndex] + 12
                voicing[s3] = MUTE
                voicing[s2] = MUTE
                voicing[s1] = MUTE
            }
            else -> return null
        }
        return voicing
    }

    /**
     * Respells the five sharp roots as flats so table keys and the root lists only need the flat
     * forms. Every other string is returned unchanged.
     */
    private fun convertSharpFlat(root: String): String {
        return when (root) {
            "C#" -> "Db"
            "G#" -> "Ab"
            "D#" -> "Eb"
            "A#" -> "Bb"
            "F#" -> "Gb"
            else -> root
        }
    }

    /**
     * Returns a shifted copy and leaves the input as it was. A null input gives an all-MUTE array.
     */
    fun transpose(origin: IntArray?, unit: Int): IntArray {
        if (origin == null) return IntArray(COUNT) { MUTE }

        val clone = origin.copyOf()
        for (string in origin.indices) {
            // Only entries >= 0 move, so MUTE stays put. transpose(intArrayOf(MUTE, 48, 52), 4)
            // gives MUTE, 52, 56.
            if (clone[string] >= 0) {
                clone[string] += unit
            }
        }
        return clone
    }

    /**
     * Reference pitch for each root in the Top 4 fit: C to E map to 60..64 and F to B to 53..59,
     * so every root lies within 53..64. An unrecognised name is treated as C.
     */
    private fun getTop4RootInt(root: String): Int {
        return when (root) {
            "C" -> 60
            "D" -> 62
            "E" -> 64
            "G" -> 55
            "A" -> 57
            "C#", "Db" -> 61
            "Eb", "D#" -> 63
            "Gb", "F#" -> 54
            "G#", "Ab" -> 56
            "Bb", "A#" -> 58
            "F" -> 53
            "B" -> 59
            else -> 60
        }
    }

    /**
     * Reference pitch for each root in the Mid 4 fit: C to E map to 48..52 and F to B to 53..59,
     * so every root lies within 48..59. An unrecognised name is treated as C.
     */
    private fun getMid4RootInt(root: String): Int {
        return when (root) {
            "C" -> 48
            "D" -> 50
            "E" -> 52
            "G" -> 55
            "A" -> 57
            "C#", "Db" -> 49
            "Eb", "D#" -> 51
            "Gb", "F#" -> 54
            "G#", "Ab" -> 56
            "Bb", "A#" -> 58
            "F" -> 53
            "B" -> 59
            else -> 48
        }
    }
}
