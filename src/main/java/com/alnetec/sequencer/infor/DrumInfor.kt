/*
 * Lists the drum pads with their note numbers, display colors and saved show flags. It maps
 * between pad name, note number and color by a linear search over a list built once at
 * construction. Show flags play no part in any lookup.
 */
package com.alnetec.sequencer.infor

import android.content.Context

class DrumInfor(context: Context) {

    private val drumSetting = context.getSharedPreferences("drumSetting", Context.MODE_PRIVATE)
    /**
     * drumSetting must stay declared above this line, because drumKeyList reads it through get
     * while this property initializes. Declared below, it would still be null at that point and
     * construction would fail.
     */
    private val drums = drumKeyList()

    /**
     * Builds a new list and rereads every flag on each call. The 23 keys are distinct and cover
     * 35..59 except 52 and 58, but colors repeat: Cowbell and Snare3 both use #00BCD4, so
     * keyToColor cannot tell some pads apart.
     */
    fun drumKeyList() = listOf(
            Drum("Cowbell"  ,56, "#00BCD4", get("Cowbell")),
            Drum("Tambour"  ,54, "#03A9F4", get("Tambour")),
            Drum("Splash"   ,55, "#2196F3", get("Splash")),
            Drum("RideBell" ,53, "#3F51B5", get("RideBell")),
            Drum("Ride2"    ,59, "#673AB7", get("Ride2")),
            Drum("Ride1"    ,51, "#9C27B0", get("Ride1")),
            Drum("Crash2"   ,57, "#E91E63", get("Crash2")),
            Drum("Crash1"   ,49, "#D50000", get("Crash1")),
            Drum("HighT1"   ,50, "#795548", get("HighT1")),
            Drum("HighT2"   ,48, "#FF5722", get("HighT2")),
            Drum("MidT1"    ,47, "#FF9800", get("MidT1")),
            Drum("MidT2"    ,45, "#FFC107", get("MidT2")),
            Drum("LowT1"    ,43, "#FFEB3B", get("LowT1")),
            Drum("LowT2"    ,41, "#CDDC39", get("LowT2")),
            Drum("OpenH"    ,46, "#8BC34A", get("OpenH")),
            Drum("PedalH"   ,44, "#4CAF50", get("PedalH")),
            Drum("CloseH"   ,42, "#009688", get("CloseH")),
            Drum("Snare3"   ,39, "#00BCD4", get("Snare3")),
            Drum("RimShot"  ,37, "#03A9F4", get("RimShot")),
            Drum("Snare2"   ,40, "#2196F3", get("Snare2")),
            Drum("Snare1"   ,38, "#3F51B5", get("Snare1")),
            Drum("Kick2"    ,35, "#E91E63", get("Kick2")),
            Drum("Kick1"    ,36, "#D50000", get("Kick1")))

    private fun get(str: String) = drumSetting.getBoolean(str, true)
    /**
     * An unknown name returns 0, which no pad uses as its key.
     */
    fun nameToKey(name: String): Int {for (drum in drums) if (name == drum.name) return drum.key; return 0}
    /**
     * An unknown key falls back to "Kick1" rather than failing, so a round trip through nameToKey
     * and keyToName does not return the name it started with.
     */
    fun keyToName(key: Int): String {for (drum in drums) if (key == drum.key) return drum.name; return "Kick1"}
    /**
     * An unmatched key gets #000000, and nameToColor below uses the same value for an unknown
     * name; no pad's color equals it.
     */
    fun keyToColor(key: Int): String {for (drum in drums) if (key == drum.key) return drum.color; return "#000000"}
    fun nameToColor(name: String): String {for (drum in drums) if (name == drum.name) return drum.color; return "#000000"}

}
