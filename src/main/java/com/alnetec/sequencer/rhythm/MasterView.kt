package com.alnetec.sequencer.rhythm

/**
 * object MasterView only contains master view key defines
 */

object MasterView {
    /**
     * Keys are plain strings, so callers compare them by value.
     */
    const val v_4 = "v_4"
    const val v_8 = "v_8"
    const val v_16 = "v_16"
    const val v_1 = "v_1"
}
