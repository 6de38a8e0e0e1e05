package com.alnetec.loopmaker.support.util

import android.content.Context
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import com.alnetec.loopmaker.R
import es.dmoral.toasty.Toasty

object RhinoToast {
    fun makeRhinoToast(context: Context, toast: RToast, message: String): Toast {
        // Defaults match NORMAL, so the values are set even before the when.
        var idColor = R.color.toastNormal
        var idIcon = R.drawable.ic_check_white_24dp
        // 100 ms per character, clamped to 2000..3500; for example, 12 chars gives 1200, raised to
        // 2000, and 50 chars gives 5000, cut to 3500. A toast knows only its short (2 s) and long
        // (3.5 s) lengths, so anything over 2000 shows for the long one.
        var duration = message.length*100
        duration = if (duration < 2000) 2000 else if (duration > 3500) 3500 else duration

        when(toast) {
            RToast.NORMAL -> {
                idColor = R.color.toastNormal
                idIcon = R.drawable.ic_check_white_24dp
            }
            RToast.WARNING -> {
                idColor = R.color.toastWarning
                idIcon = R.drawable.ic_info_outline_white_24dp
            }
            RToast.ERROR -> {
                idColor = R.color.toastError
                idIcon = R.drawable.ic_clear_white_24dp
            }
        }
        return Toasty.custom(context, message,
            idIcon, ResourcesCompat.getColor(context.resources, idColor, null),
            if (duration > 2000) Toast.LENGTH_LONG else Toast.LENGTH_SHORT,  // toast time
            true,  // is icon visible
            true)
    }

    fun rhinoToast(context: Context, toast: RToast, message: String) {
        makeRhinoToast(context, toast, message).show()
    }
}
