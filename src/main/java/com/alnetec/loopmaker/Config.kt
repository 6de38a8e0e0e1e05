package com.alnetec.loopmaker

/**
 * App-specific configuration.
 *
 * Values are set at startup by the app shell (e.g. [com.alnetec.keyboardloopmaker.KeyboardLoopMaker])
 * before [Gateway] reads them. Every value defaults to an empty string or 0.
 */
object Config {
    /** App name used for intent routing in [Gateway]. */
    var APP_NAME: String = ""

    /** Main MIDI channel. */
    var MAIN_CHAN: Int = 0

    /** Top-level external storage folder name. */
    var storageDir: String = ""

    /** SoundFont asset filename (e.g. "FluidR3_Keyboard.sf2"). */
    var soundFile: String = ""

    /** Name of the default soundfont (e.g. "Grand Piano"). */
    var soundFont: String = ""

    /** Main instrument identifier passed to the sequencer (e.g. "keyboard"). */
    var mainInst: String = ""

    /** File extension for loop-group files, including the leading dot (e.g. ".klg"). */
    var groupExtension: String = ""

    /** File extension for song files, including the leading dot (e.g. ".kls"). */
    var songExtension: String = ""

    /** Demo database version (e.g. "6"). */
    var DemoDbVer: String = ""

    /** Demo database filename (e.g. "demos_keyloop.db"). */
    var DemoDbName: String = ""

    /** Loop database filename (e.g. "keyloop.db"). */
    var dbLoop: String = ""

    /** Loop table name inside [dbLoop]. */
    var loopTable: String = ""

    /** Old loop table name, or "" if not applicable. */
    var oldTable: String = ""

    /** Howto-guide PDF asset filename (e.g. "howto_keyloop.pdf"). */
    var howto: String = ""
}
