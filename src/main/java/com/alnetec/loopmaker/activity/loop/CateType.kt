/*
 * Names the four list levels that CateAdapter and JamTrackInfor switch on.
 */
package com.alnetec.loopmaker.activity.loop

enum class CateType {
    Category, Style, Section, Loop
}
