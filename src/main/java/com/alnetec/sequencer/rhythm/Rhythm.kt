package com.alnetec.sequencer.rhythm

/**
 * object Rhythm only contains rhythm type key defines
 */

object Rhythm {
    /**
     * Empty string means no rhythm modifier.
     */
    const val none = ""
    const val synco_8th = "syn8"
    const val synco_16th = "syn16"
    const val synco = "synco"
    const val delay = "delay"
    const val delay_8th = "del8"
    const val delay_16th = "del16"
}
