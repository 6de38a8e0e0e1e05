/*
 * Handles press-twice-to-exit. A back press more than 2000 ms after the last recorded press shows
 * the toast and records the time. A press within that window finishes every activity in the task
 * affinity.
 */
package com.alnetec.loopmaker.support.util

import android.app.Activity
import android.widget.Toast

class BackPressHandler(private val activity: Activity) {
    private var backKeyPressedTime: Long = 0
    val message = "Press back button again to exit"
    private var toast : Toast = RhinoToast.makeRhinoToast(activity, RToast.NORMAL, message)

    fun onBackPressed() {
        // For example, a first press at 10000 is recorded; a press at 11500 exits, while one at
        // 12500 shows the toast again.
        if ((System.currentTimeMillis() > backKeyPressedTime + 2000)) {
            backKeyPressedTime = System.currentTimeMillis()
            toast.show()
            return
        }
        if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
            activity.finishAffinity()
            toast.cancel()
        }
    }
}
