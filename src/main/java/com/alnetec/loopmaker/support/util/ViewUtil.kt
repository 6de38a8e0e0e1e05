/*
 * Holds small activity helpers: resource lookups that pick the overload matching the running API
 * level, and soft keyboard show and hide through InputMethodManager.
 */
package com.alnetec.loopmaker.support.util

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.inputmethod.InputMethodManager

object ViewUtil {
    const val VIEW_UPDATE: Long = 100
    fun getRhinoDrawable(activity: Activity, resNum: Int): Drawable {
        // The two-argument getDrawable, which takes a theme, exists from Lollipop on; passing null
        // gives no theme, and older devices use the one-argument form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.resources.getDrawable(resNum, null)
        } else {
            activity.resources.getDrawable(resNum)
        }
    }
    fun getColorFromRes(activity: Activity, resId: Int): Int {
        // The getColor overload that takes a theme exists from Marshmallow on, so older versions
        // fall back to the one-argument call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.resources.getColor(resId, null)
        } else {
            activity.resources.getColor(resId)
        }
    }

    // open virtual keyboard
    fun showKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // This toggles, so calling it while the keyboard is open hides it; SHOW_FORCED keeps a
        // keyboard opened here up until it is hidden explicitly.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    // hide virtual keyboard
    fun hideKeyboard(activity: Activity) {
        // The decor view's token stands for the activity's whole window, so no focused view is
        // needed.
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides rather than toggles, so a keyboard that is already closed stays closed.
        imm.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0) // hide keyboard
    }
}
