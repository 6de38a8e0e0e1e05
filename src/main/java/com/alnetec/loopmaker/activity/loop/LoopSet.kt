/*
 * Selects whether the loop list shows read-only presets or user loops.
 */
package com.alnetec.loopmaker.activity.loop

enum class LoopSet {
    Preset,
    Userset
}
