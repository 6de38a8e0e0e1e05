/*
 * Shows non-cancelable confirmation dialogs and sends the user's choice back to a method on the
 * calling activity. For the first two dialogs, the positive label is both the button text and the
 * key that picks the action. The loop dialog instead chooses its message and its action from the
 * intent code, and both of its buttons reach the activity with a true or false flag.
 */
package com.alnetec.loopmaker.support.util

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.alnetec.loopmaker.activity.IntentCode
import com.alnetec.loopmaker.activity.Rhino
import com.alnetec.loopmaker.activity.loop.LoopActivity
import com.alnetec.loopmaker.support.setting.Setting

class RhinoDialog {
    fun popDialog(activity: Rhino, comment: String, positive: String) {
        // With setCancelable(false), the back key and outside touches do not close the dialog, so
        // the user must press one of the two buttons.
        val dialog = AlertDialog.Builder(activity)
        dialog.setMessage(comment)
            .setCancelable(false)
            .setPositiveButton(positive, DialogInterface.OnClickListener { dialog, which ->
                when (positive) {
                    "Back" -> activity.backToSongWithout()
                    "Reset" -> activity.reset()
                    "Delete" -> activity.delete()
                }
            })
            .setNegativeButton("Cancle", DialogInterface.OnClickListener { dialog, which ->
                dialog.cancel()
            })
        val alertdialog = dialog.create()
        alertdialog.show()
    }

    fun popDialogSetting(activity: Setting, comment: String, positive: String) {
        val dialog = AlertDialog.Builder(activity)
        dialog.setMessage(comment)
            .setCancelable(false)
            .setPositiveButton(positive, DialogInterface.OnClickListener { dialog, which ->
                when (positive) {
                    "Set" -> activity.setDefault()
                    "Call" -> activity.callDefault()
                }
            }).setNegativeButton("Cancle", DialogInterface.OnClickListener { dialog, which -> dialog.cancel() })
        val alertdialog = dialog.create()
        alertdialog.show()
    }

    fun askChangeLoop(activity: LoopActivity, intentCode: IntentCode, cateName: String) {
        // This generic text stays for any intent code other than APPLY_STYLE and APPLT_SECTION,
        // and for those codes neither button does more than close the dialog.
        var message = "Change ALL Loops?"
        if (intentCode == IntentCode.APPLY_STYLE) message = "Change ALL Loops In This Song?"
        else if (intentCode == IntentCode.APPLT_SECTION) message = "Change ALL Loops In This Section?"
        val dialog = AlertDialog.Builder(activity)
        dialog.setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Yes", DialogInterface.OnClickListener { dialog, which ->
                when(intentCode) {
                    // "Yes" passes true here, and "No" below calls the same method with false, so
                    // both answers apply cateName and only the flag records the choice.
                    IntentCode.APPLY_STYLE -> activity.applyStyle(cateName, true)
                    IntentCode.APPLT_SECTION -> activity.applySection(cateName, true)
                    else -> {}
                }
            })
            .setNegativeButton("No", DialogInterface.OnClickListener { dialog, which ->
                when(intentCode) {
                    IntentCode.APPLY_STYLE -> activity.applyStyle(cateName, false)
                    IntentCode.APPLT_SECTION -> activity.applySection(cateName, false)
                    else -> {}
                }
            })
        val alertDialog = dialog.create()
        alertDialog.show()
    }
}
