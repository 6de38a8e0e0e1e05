/*
 * Holds one drum pad's name, note key, color and show flag, colon-joined by toString.
 */
package com.alnetec.sequencer.infor

class Drum(val name: String, val key: Int, val color: String, val show: Boolean) {
    override fun toString(): String = name + ":" + key + ":" + color + ":" + show
}
