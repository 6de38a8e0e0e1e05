/*
 * Fades popup views in and out, using one 500 ms duration shared by every animation.
 * togglePopupLayout first hides the first visible LinearLayout or RelativeLayout child of the
 * given view. If it hid one, it waits one duration before fading the view in, so the two fades do
 * not overlap. hidePopup sets GONE only after its fade ends, through a posted Handler callback.
 * The Handler() calls bind to the calling thread's Looper, so these methods must run on a looper
 * thread such as the UI thread.
 */
package com.alnetec.loopmaker.support.util

import android.os.Handler
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.LinearLayout
import android.widget.RelativeLayout

class PopAnimate {

    private val duration = 500.toLong()

    // wait for clear popup layout will take times
    fun togglePopupLayout(layout: View) {
        val isFinish = clearPopup(layout)
        if (isFinish){
            showPopup(layout)
        }else{
            // The delay equals the fade-out length, so the show starts right after the hidden
            // child becomes GONE.
            Handler().postDelayed({ showPopup(layout)}, duration)
        }
    }

    // hide the first visible child popup and return false, or return true if none is visible
    private fun clearPopup(popup: View): Boolean {
        var isFinish = true
        if (popup is LinearLayout){
            val count = (popup).childCount
            for (i in 0 until count) {
                val child = (popup).getChildAt(i)
                if (child is LinearLayout || child is RelativeLayout){
                    if (child.visibility == View.VISIBLE){
                        hidePopup(child)
                        isFinish = false
                        break
                    }
                }
            }
        }
        return isFinish
    }

    fun showPopup(layout: View) {
        layout.visibility = View.VISIBLE
        val fadeInAnimation = AlphaAnimation(0.0f, 1.0f)
        fadeInAnimation.duration = duration
        layout.startAnimation(fadeInAnimation)
    }

    fun hidePopup(layout: View) {
        val fadeOutAnimation = AlphaAnimation(1.0f, 0.0f)
        fadeOutAnimation.duration = duration
        layout.startAnimation(fadeOutAnimation)
        Handler().postDelayed({ layout.visibility = View.GONE }, duration)
    }
}
