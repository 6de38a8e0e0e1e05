/*
 * String keys shared across activities: JamTrackInfor reads the jamTrack intent extra with one,
 * and CateAdapter stores the chosen category, style and section in preferences under others.
 */
package com.alnetec.loopmaker.activity

object Extra {
    //Reserved keys to deliver infor between Activities
    const val instrument = "instrument"
    const val id = "_id"
    const val name = "name"
    const val type = "type"
    const val exercise = "exercise"
    const val category = "category"
    const val style = "style"
    const val section = "section"
    const val bar = "bar"
    const val loop = "loop"
    const val jamTrack = "jamTrack"
    const val loopSet = "loopSet"
    const val changeLoop = "changeLoop"
    const val position = "position"
    const val loopTable = "loopTable"
    const val title = "title"
}
