/*
 * Builds a lookup from preset display names to two-number patch arrays, for one instrument group
 * or for all of them, when an instance is constructed. The constructor chooses which of four
 * private fill methods run, and each writes fixed entries into one insertion-ordered map that is
 * only read afterwards. instrumentList gives the names in the order they were written, and
 * getBankProg turns a chosen name back into its array. An unrecognised group string leaves the map
 * empty, so the list is empty and every lookup returns null.
 */
package com.alnetec.sequencer.midi

/**
 * Set bank and program information into an ordered map.
 */
class BankProgram(instrument: String) {

    /**
     * Keys are display names and values are two-element arrays. As a LinkedHashMap it iterates in
     * order of first insertion, and assigning to an existing key replaces the value but keeps the
     * key's place, so the fill order in init decides the list order.
     */
    private val bankProgram = LinkedHashMap<String, IntArray>()
    /**
     * Each read copies the current keys into a new list, so a caller may change that list without
     * touching the map. With "bass" it holds 8 names starting at "Acoustic Bass". With "all" it
     * holds 90 names: 8 + 35 + 19 + 30 minus the two Jazz names that guitar and drum share.
     */
    val instrumentList: ArrayList<String>
        get() = ArrayList(bankProgram.keys)

    init {
        // Matching is exact and case-sensitive, so "Bass" or "" falls into the empty branch and
        // the instance stays empty.
        when (instrument) {
            "all" -> {
                // A name used in two groups is stored once, at its first position. With "all",
                // the guitar's "Jazz 1" and "Jazz 2" keep their patches; the drum kits of the same
                // name are not put over them.
                setBassBankProg()
                setKeyBankProg()
                setGuitarBankProg()
                // Drum must run after guitar for its getOrPut calls to find the Jazz names already
                // present. If it ran first, the guitar's plain assignments would still leave the
                // guitar arrays in place, but those two names would sit among the drum names in
                // the list.
                setDrumBankProg()
            }
            "bass" -> setBassBankProg()
            "keyboard" -> setKeyBankProg()
            "guitar" -> setGuitarBankProg()
            "drum" -> setDrumBankProg()
            else -> {
            }
        }
    }

    /**
     * Fills 19 guitar entries. Variants of one sound share the second element and differ in the
     * first, so "Steel 1" is {0, 25} and "Steel 2" is {1, 25}.
     */
    private fun setGuitarBankProg() {
        val nylonDefaultPatch = intArrayOf(0, 24)
        val nylon1Patch = intArrayOf(1, 24)
        val steel1Patch = intArrayOf(0, 25)
        val steel2Patch = intArrayOf(1, 25)
        val steel3Patch = intArrayOf(2, 25)
        val steel4Patch = intArrayOf(3, 25)
        val jazzElecPatch = intArrayOf(0, 26)
        val jazzElec2Patch = intArrayOf(1, 26)
        val cleanGuitarPatch = intArrayOf(0, 27)
        val cleanGuitar2Patch = intArrayOf(1, 27)
        val cleanGuitar3Patch = intArrayOf(2, 27)
        val cleanGuitar4Patch = intArrayOf(3, 27)
        val mutedGuitarPatch = intArrayOf(0, 28)
        val palmMutePatch = intArrayOf(1, 28)
        val roloMutePatch = intArrayOf(3, 28)
        val overdrive1Patch = intArrayOf(0, 29)
        val overdrive2Patch = intArrayOf(1, 29)
        val distDefaultPatch = intArrayOf(0, 30)
        val distDefault2Patch = intArrayOf(1, 30)

        // The number in a name is not the first element: "Nylon 1" maps to {0, 24} and "Nylon 2"
        // to {1, 24}.
        bankProgram["Nylon 1"] = nylonDefaultPatch
        bankProgram["Nylon 2"] = nylon1Patch

        bankProgram["Steel 1"] = steel1Patch
        bankProgram["Steel 2"] = steel2Patch

        // The "12 String" names reuse the second element 25 from the Steel entries and take the
        // first elements 2 and 3.
        bankProgram["12 String 1"] = steel3Patch
        bankProgram["12 String 2"] = steel4Patch

        // setDrumBankProg also writes these two keys; its getOrPut calls decide which value stays
        // when both groups are loaded.
        bankProgram["Jazz 1"] = jazzElecPatch
        bankProgram["Jazz 2"] = jazzElec2Patch

        bankProgram["Clean 1"] = cleanGuitarPatch
        bankProgram["Clean 2"] = cleanGuitar2Patch
        bankProgram["Clean 3"] = cleanGuitar3Patch
        bankProgram["Clean 4"] = cleanGuitar4Patch

        bankProgram["Muted 1"] = mutedGuitarPatch
        bankProgram["Muted 2"] = palmMutePatch
        bankProgram["Muted 3"] = roloMutePatch

        bankProgram["Overdrive 1"] = overdrive1Patch
        bankProgram["Overdrive 2"] = overdrive2Patch

        bankProgram["Distortion 1"] = distDefaultPatch
        bankProgram["Distortion 2"] = distDefault2Patch
    }

    /**
     * Fills 8 bass entries. All of them have the first element 0, and their second elements run
     * from 32 to 39 in the order they are written.
     */
    private fun setBassBankProg() {
        val acousticBassPatch = intArrayOf(0, 32)
        val fingerBassPatch = intArrayOf(0, 33)
        val pickBassPatch = intArrayOf(0, 34)
        val fretlessBassPatch = intArrayOf(0, 35)
        val slapBassPatch = intArrayOf(0, 36)
        val slapBass2Patch = intArrayOf(0, 37)
        val synthBass1Patch = intArrayOf(0, 38)
        val synthBass2Patch = intArrayOf(0, 39)

        bankProgram["Acoustic Bass"] = acousticBassPatch
        bankProgram["Finger Bass"] = fingerBassPatch
        bankProgram["Pick Bass"] = pickBassPatch
        bankProgram["Fretless Bass"] = fretlessBassPatch
        bankProgram["Slap Bass 1"] = slapBassPatch
        bankProgram["Slap Bass 2"] = slapBass2Patch
        bankProgram["Synth Bass 1"] = synthBass1Patch
        bankProgram["Synth Bass 2"] = synthBass2Patch
    }

    /**
     * Fills 30 drum entries. Every one has 128 as its first element, and the second element picks
     * the kit, so "Room 3" is {128, 11} and "TR-808" is {128, 25}.
     */
    private fun setDrumBankProg() {
        val standardDrumPatch = intArrayOf(128, 0)
        val standardDrum1Patch = intArrayOf(128, 1)
        val standardDrum2Patch = intArrayOf(128, 2)
        val standardDrum3Patch = intArrayOf(128, 3)
        val standardDrum4Patch = intArrayOf(128, 4)
        val standardDrum5Patch = intArrayOf(128, 5)
        val standardDrum6Patch = intArrayOf(128, 6)
        val standardDrum7Patch = intArrayOf(128, 7)
        val roomDrumPatch = intArrayOf(128, 8)
        val roomDrum1Patch = intArrayOf(128, 9)
        val roomDrum2Patch = intArrayOf(128, 10)
        val roomDrum3Patch = intArrayOf(128, 11)
        val roomDrum4Patch = intArrayOf(128, 12)
        val roomDrum5Patch = intArrayOf(128, 13)
        val roomDrum6Patch = intArrayOf(128, 14)
        val roomDrum7Patch = intArrayOf(128, 15)
        val powerDrumPatch = intArrayOf(128, 16)
        val powerDrum1Patch = intArrayOf(128, 17)
        val powerDrum2Patch = intArrayOf(128, 18)
        val powerDrum3Patch = intArrayOf(128, 19)
        val electronicDrumPatch = intArrayOf(128, 24)
        val tr808DrumPatch = intArrayOf(128, 25)
        val jazzDrumPatch = intArrayOf(128, 32)
        val jazzDrum1Patch = intArrayOf(128, 33)
        val jazzDrum2Patch = intArrayOf(128, 34)
        val jazzDrum3Patch = intArrayOf(128, 35)
        val jazzDrum4Patch = intArrayOf(128, 36)
        val brushDrumPatch = intArrayOf(128, 40)
        val brushDrum1Patch = intArrayOf(128, 41)
        val brushDrum2Patch = intArrayOf(128, 42)

        bankProgram["Standard"] = standardDrumPatch
        bankProgram["Standard 1"] = standardDrum1Patch
        bankProgram["Standard 2"] = standardDrum2Patch
        bankProgram["Standard 3"] = standardDrum3Patch
        bankProgram["Standard 4"] = standardDrum4Patch
        bankProgram["Standard 5"] = standardDrum5Patch
        bankProgram["Standard 6"] = standardDrum6Patch
        bankProgram["Standard 7"] = standardDrum7Patch

        bankProgram["Room"] = roomDrumPatch
        bankProgram["Room 1"] = roomDrum1Patch
        bankProgram["Room 2"] = roomDrum2Patch
        bankProgram["Room 3"] = roomDrum3Patch
        bankProgram["Room 4"] = roomDrum4Patch
        bankProgram["Room 5"] = roomDrum5Patch
        bankProgram["Room 6"] = roomDrum6Patch
        bankProgram["Room 7"] = roomDrum7Patch

        bankProgram["Power"] = powerDrumPatch
        bankProgram["Power 1"] = powerDrum1Patch
        bankProgram["Power 2"] = powerDrum2Patch
        bankProgram["Power 3"] = powerDrum3Patch

        bankProgram["Electronic"] = electronicDrumPatch
        bankProgram["TR-808"] = tr808DrumPatch

        bankProgram["Jazz"] = jazzDrumPatch
        // getOrPut inserts only when the key is absent, and its return value is ignored here. With
        // "drum" alone these lines store {128, 33} and {128, 34}.
        bankProgram.getOrPut("Jazz 1") { jazzDrum1Patch }
        bankProgram.getOrPut("Jazz 2") { jazzDrum2Patch }
        // These use plain assignment, so if another group ever wrote "Jazz 3" or "Jazz 4" earlier,
        // these lines would replace its value.
        bankProgram["Jazz 3"] = jazzDrum3Patch
        bankProgram["Jazz 4"] = jazzDrum4Patch

        bankProgram["Brush"] = brushDrumPatch
        bankProgram["Brush 1"] = brushDrum1Patch
        bankProgram["Brush 2"] = brushDrum2Patch
    }

    /**
     * Fills 35 keyboard entries. Most variants step the first element by one, but the Rhodes and
     * Legend variants use 8 and 11, so "Rhodes EP 2" is {11, 4}.
     */
    private fun setKeyBankProg() {
        val grandDefaultPatch = intArrayOf(0, 0)
        val grand1Patch = intArrayOf(1, 0)
        val grand2Patch = intArrayOf(2, 0)
        val piano2Patch = intArrayOf(0, 1)
        val piano2_1Patch = intArrayOf(1, 1)
        val piano2_2Patch = intArrayOf(2, 1)
        val electronicPiano1Patch = intArrayOf(0, 2)
        val electronicPiano2Patch = intArrayOf(1, 2)
        val electronicPiano3Patch = intArrayOf(2, 2)
        val honkyTonkPianoPatch = intArrayOf(0, 3)
        val rhodesEPDefaultPatch = intArrayOf(0, 4)
        val rhodesEP1Patch = intArrayOf(8, 4)
        val rhodesEP2Patch = intArrayOf(11, 4)
        val legendEPDefaultPatch = intArrayOf(0, 5)
        val legendEP1Patch = intArrayOf(8, 5)
        val legendEP2Patch = intArrayOf(11, 5)
        val clavinetPatch = intArrayOf(0, 7)
        val drawbarOrganPatch = intArrayOf(0, 16)
        val percussiveOrganPatch = intArrayOf(0, 17)
        val rockOrganPatch = intArrayOf(0, 18)
        val churchOrganPatch = intArrayOf(0, 19)
        val reedOrganPatch = intArrayOf(0, 20)
        val fantasiaPatch = intArrayOf(0, 88)
        val warmPadPatch = intArrayOf(0, 89)
        val polysynthPatch = intArrayOf(0, 90)
        val spaceVoicePatch = intArrayOf(0, 91)
        val bowedGlassPatch = intArrayOf(0, 92)
        val metalPadPatch = intArrayOf(0, 93)
        val haloPadPatch = intArrayOf(0, 94)
        val sweepPadPatch = intArrayOf(0, 95)
        val iceRainPatch = intArrayOf(0, 96)
        val atmospherePatch = intArrayOf(0, 99)
        val brightnessPatch = intArrayOf(0, 100)
        val echoDropsPatch = intArrayOf(0, 102)
        val starThemePatch = intArrayOf(0, 103)

        bankProgram["Grand Piano"] = grandDefaultPatch
        bankProgram["Grand Piano 1"] = grand1Patch
        bankProgram["Grand Piano 2"] = grand2Patch

        bankProgram["Bright Piano"] = piano2Patch
        bankProgram["Bright Piano 1"] = piano2_1Patch
        bankProgram["Bright Piano 2"] = piano2_2Patch

        bankProgram["Electric Piano"] = electronicPiano1Patch
        bankProgram["Electric Piano 1"] = electronicPiano2Patch
        bankProgram["Electric Piano 2"] = electronicPiano3Patch

        bankProgram["Honky Tonk"] = honkyTonkPianoPatch

        bankProgram["Rhodes EP"] = rhodesEPDefaultPatch
        bankProgram["Rhodes EP 1"] = rhodesEP1Patch
        bankProgram["Rhodes EP 2"] = rhodesEP2Patch

        bankProgram["Legend EP"] = legendEPDefaultPatch
        bankProgram["Legend EP 1"] = legendEP1Patch
        bankProgram["Legend EP 2"] = legendEP2Patch

        bankProgram["Clavinet"] = clavinetPatch

        bankProgram["Drawbar Organ"] = drawbarOrganPatch
        bankProgram["Percussive Organ"] = percussiveOrganPatch
        bankProgram["Rock Organ"] = rockOrganPatch
        bankProgram["Church Organ"] = churchOrganPatch
        bankProgram["Reed Organ"] = reedOrganPatch

        bankProgram["Fantasia"] = fantasiaPatch
        bankProgram["Warm Pad"] = warmPadPatch
        bankProgram["Polysynth"] = polysynthPatch
        bankProgram["Space Voice"] = spaceVoicePatch
        bankProgram["Bowed Glass"] = bowedGlassPatch
        bankProgram["Metal Pad"] = metalPadPatch
        bankProgram["Halo Pad"] = haloPadPatch
        bankProgram["Sweep Pad"] = sweepPadPatch
        bankProgram["Ice Rain"] = iceRainPatch
        bankProgram["Atmosphere"] = atmospherePatch
        bankProgram["Brightness"] = brightnessPatch
        bankProgram["Echo Drops"] = echoDropsPatch
        bankProgram["Star Theme"] = starThemePatch
    }

    /**
     * Looks up the exact name and returns null for any name the chosen group did not write, such
     * as "Standard" on a "guitar" instance. The returned array is the same object held in the map,
     * so writing into it changes what later lookups return.
     */
    fun getBankProg(font: String): IntArray? {
        return bankProgram[font]
    }
}
