/*
 * Long-press handler that inserts the bound favId and favName, with 0 in the middle column, into
 * the favorite table of the hosting activity's database. An SQLException from the insert, such as
 * a constraint failure, shows the warning toast instead of the success toast, and returning true
 * consumes the long press.
 */
package com.alnetec.loopmaker.activity.progression

import android.database.SQLException
import android.view.View
import com.alnetec.loopmaker.support.util.RToast
import com.alnetec.loopmaker.support.util.RhinoToast

/**
 * Item View Long click
 *
 *      1. adding the item to the favorite database
 */

class FavoriteLongClickListener(val holder: AudioAdapter.ViewHolder,
                                val favId: Int, val favName: String) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        try{
            holder.adapter.activity.favoriteDb.execSQL("INSERT INTO favorite VALUES (" +
                    "?, 0, ?);", arrayOf<Any>(favId, favName))
            RhinoToast.rhinoToast(holder.adapter.activity, RToast.NORMAL, "Added")
        }catch (e : SQLException){
            RhinoToast.rhinoToast(holder.adapter.activity, RToast.WARNING, "Aleady exist")
        }
        return true
    }
}
