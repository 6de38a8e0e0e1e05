/*
 * Forwards a click on the import button to the activity's startImport.
 */
package com.alnetec.loopmaker.activity.sequence

import android.view.View

internal class SeqControlImportListener(private val control: SeqControl) : View.OnClickListener {

    override fun onClick(v: View) {

        control.activity.startImport()

    }

}
