/*
 * Holds the known song section names, a common display order, and, for each section, an ordered
 * list of alternative sections. getAltSectionList is the only way to read those alternatives. The
 * map is filled once in the constructor and is never changed afterwards.
 */
package com.alnetec.loopmaker.activity.loop

class SectionHandler {
    val sectionSet = setOf("A", "B", "FillAB", "FillBA", "Intro", "Ending", "Verse", "Chorus", "Pre-Chorus", "Bridge", "Break", "Solo", "Outro", "C", "D", "E")
    /**
     * A LinkedHashMap keeps the keys in insertion order; each value lists alternatives from most
     * to least preferred.
     */
    private val takeOrder = LinkedHashMap<String, List<String>>()
    val commonOrder = listOf("A", "B", "Verse", "Chorus", "Intro", "Ending", "FillAB", "FillBA", "Pre-Chorus", "Bridge", "Break", "Solo", "Outro", "C", "D", "E")

    init {
        takeOrder["Intro"] = listOf("A", "Verse", "B", "Chorus")
        takeOrder["A"] = listOf("Verse", "B", "Chorus")
        takeOrder["B"] = listOf("Chorus", "A", "Verse")
        takeOrder["C"] = listOf("Pre-Chorus", "A", "Verse", "B", "Chorus")
        takeOrder["D"] = listOf("Bridge", "A", "Verse", "B", "Chorus")
        takeOrder["E"] = listOf("Break", "A", "Verse", "B", "Chorus")

        takeOrder["Verse"] = listOf("A", "B", "Chorus")
        takeOrder["Chorus"] = listOf("B", "A", "Verse")

        takeOrder["Pre-Chorus"] = listOf("PreChorus", "C", "A", "Verse")
        takeOrder["Bridge"] = listOf("D", "A", "Verse")
        takeOrder["Break"] = listOf("E", "A", "Verse")

        takeOrder["FillAB"] = listOf("A", "Verse", "B", "Chorus")
        takeOrder["FillBA"] = listOf("B", "Chorus", "A", "Verse")

        takeOrder["Solo"] = listOf("B", "Chorus", "A", "Verse")

        takeOrder["Outro"] = listOf("Ending", "Intro", "A", "Verse", "B", "Chorus")
        takeOrder["Ending"] = listOf("Outro", "Intro", "A", "Verse", "B", "Chorus")
    }

    /**
     * Returns the list for an exact, case-sensitive key, or null when none exists. For example,
     * "Solo" gives [B, Chorus, A, Verse], and "X" gives null.
     */
    fun getAltSectionList(section: String): List<String>? {
        return this.takeOrder[section]
    }
}
