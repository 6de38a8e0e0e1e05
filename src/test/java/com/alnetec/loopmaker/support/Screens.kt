package com.alnetec.loopmaker.support

import android.app.Activity
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.alnetec.loopmaker.AppHost
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Steps a person takes on the settings screens, shared by this area's tests. */
object Screens {
    /** Taps [buttonId] on [caller] and opens the screen it starts for a result. */
    fun <T : Activity> openForResult(caller: Activity, buttonId: Int): T {
        caller.findViewById<android.view.View>(buttonId).performClick()
        return AppHost.launch(shadowOf(caller).nextStartedActivityForResult.intent)
    }

    /** Hands [screen]'s result back to [caller], as the system does when the screen finishes. */
    fun returnTo(caller: Activity, screen: Activity) {
        val shadow = shadowOf(screen)
        shadowOf(caller).receiveResult(screen.intent, shadow.resultCode, shadow.resultIntent)
        ShadowLooper.idleMainLooper()
    }

    /** Checks the open dialog's message and answers it with the button labelled [answer]. */
    fun answer(message: String, answer: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        val button = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)
            .map { dialog.getButton(it) }.first { it.text.toString() == answer }
        button.performClick()
        ShadowLooper.idleMainLooper()
    }
}
