/*
 * Names the request an activity was opened for, which JamTrackInfor and CateAdapter compare
 * against activity.intentCode.
 */
package com.alnetec.loopmaker.activity

enum class IntentCode {
    // Reserve code for requesting activity result
    PALETTE, FAVOR, IMPORT_MIDI,

    OPEN_GROUP, OPEN_SONG, CHANGE_TITLE, CHANGE_GROUP_NAME, SAVE_GROUP,
    SAVE_SONG, EXPORT_SONG,

    /**
     * APPLY_STYLE and APPLT_SECTION make CateAdapter open a RhinoDialog instead of the next list.
     */
    SAVE_LOOP, EDIT_INFOR, OPEN_LOOP, APPLY_STYLE, APPLT_SECTION, APPLY_LOOP,
    ADD_LOOP, EXCHANGE_LOOP, INSERT_LOOP, MODI_LOOP, EXCIERSE,

    NEW_TRACK, OPEN_TRACK, EDIT_TRACK, INST_LOOP_OPEN, SAVE_TRACK
}
