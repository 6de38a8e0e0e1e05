// Replacement for the Toasty library, written from this app's calls: custom(...) returns a plain
// android.widget.Toast carrying the text (icon and tint are not drawn).
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast

object Toasty {
    @JvmStatic
    fun custom(context: Context, message: CharSequence, iconRes: Int, tintColor: Int, duration: Int,
               withIcon: Boolean, shouldTint: Boolean): Toast =
        Toast.makeText(context, message, duration)
}
