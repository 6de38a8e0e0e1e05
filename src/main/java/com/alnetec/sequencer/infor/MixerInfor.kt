/*
 * Mutable pair of mixer settings, channel volume and pan, both stored as Ints.
 */
package com.alnetec.sequencer.infor

class MixerInfor(
    var chanVol: Int,
    var pan: Int
)
