/*
 * Maps note names to MIDI note numbers for octaves 0 through 6, one semitone per step and 12 per
 * octave, so C_4 = 12 + 4 * 12 = 60. Sharp names hold the values and flat names are aliases of
 * them, so Db_3 and Cs_3 are both 49 and cannot be told apart by value.
 */
package com.alnetec.sequencer.note

/**
 * 0 base octave
 * C0: MIDI No. 12, A0: MIDI No. 21, C5: MIDI No. 72   C# = Dob, D# = Eob
 */
object Note {
    /**
     * Numbers run without gaps from 12 to 95, so moving n semitones is plain addition and an
     * octave is +12.
     */
    const val C_0 = 12
    const val Cs_0 = 13 // like Db
    const val D_0 = 14
    const val Ds_0 = 15 // like Eb
    const val E_0 = 16
    const val F_0 = 17
    const val Fs_0 = 18 // like Gb
    const val G_0 = 19
    const val Gs_0 = 20 // like Ab
    const val A_0 = 21
    const val As_0 = 22 // like Bb
    const val B_0 = 23
    const val C_1 = 24
    const val Cs_1 = 25
    const val D_1 = 26
    const val Ds_1 = 27
    const val E_1 = 28
    const val F_1 = 29
    const val Fs_1 = 30
    const val G_1 = 31
    const val Gs_1 = 32
    const val A_1 = 33
    const val As_1 = 34
    const val B_1 = 35
    const val C_2 = 36
    const val Cs_2 = 37
    const val D_2 = 38
    const val Ds_2 = 39
    const val E_2 = 40
    const val F_2 = 41
    const val Fs_2 = 42
    const val G_2 = 43
    const val Gs_2 = 44
    const val A_2 = 45
    const val As_2 = 46
    const val B_2 = 47
    const val C_3 = 48
    const val Cs_3 = 49
    const val D_3 = 50
    const val Ds_3 = 51
    const val E_3 = 52
    const val F_3 = 53
    const val Fs_3 = 54
    const val G_3 = 55
    const val Gs_3 = 56
    const val A_3 = 57
    const val As_3 = 58
    const val B_3 = 59
    /**
     * 60 is the MIDI number usually called middle C.
     */
    const val C_4 = 60
    const val Cs_4 = 61
    const val D_4 = 62
    const val Ds_4 = 63
    const val E_4 = 64
    const val F_4 = 65
    const val Fs_4 = 66
    const val G_4 = 67
    const val Gs_4 = 68
    const val A_4 = 69
    const val As_4 = 70
    const val B_4 = 71
    const val C_5 = 72
    const val Cs_5 = 73
    const val D_5 = 74
    const val Ds_5 = 75
    const val E_5 = 76
    const val F_5 = 77
    const val Fs_5 = 78
    const val G_5 = 79
    const val Gs_5 = 80
    const val A_5 = 81
    const val As_5 = 82
    const val B_5 = 83
    const val C_6 = 84
    const val Cs_6 = 85
    const val D_6 = 86
    const val Ds_6 = 87
    const val E_6 = 88
    const val F_6 = 89
    const val Fs_6 = 90
    const val G_6 = 91
    const val Gs_6 = 92
    const val A_6 = 93
    const val As_6 = 94
    /**
     * B_6 = 95 is the top named pitch; higher values have no constant here.
     */
    const val B_6 = 95

    /**
     * Flats exist only for the five black keys; Cb and Fb have no alias, so those spellings must
     * use B or E of the right octave.
     */
    const val Db_0 = Cs_0
    const val Eb_0 = Ds_0
    const val Gb_0 = Fs_0
    const val Ab_0 = Gs_0
    const val Bb_0 = As_0
    const val Db_1 = Cs_1
    const val Eb_1 = Ds_1
    const val Gb_1 = Fs_1
    const val Ab_1 = Gs_1
    const val Bb_1 = As_1
    const val Db_2 = Cs_2
    const val Eb_2 = Ds_2
    const val Gb_2 = Fs_2
    const val Ab_2 = Gs_2
    const val Bb_2 = As_2
    const val Db_3 = Cs_3
    const val Eb_3 = Ds_3
    const val Gb_3 = Fs_3
    const val Ab_3 = Gs_3
    const val Bb_3 = As_3
    const val Db_4 = Cs_4
    const val Eb_4 = Ds_4
    const val Gb_4 = Fs_4
    const val Ab_4 = Gs_4
    const val Bb_4 = As_4
    const val Db_5 = Cs_5
    const val Eb_5 = Ds_5
    const val Gb_5 = Fs_5
    const val Ab_5 = Gs_5
    const val Bb_5 = As_5
    const val Db_6 = Cs_6
    const val Eb_6 = Ds_6
    const val Gb_6 = Fs_6
    const val Ab_6 = Gs_6
    const val Bb_6 = As_6
}
