/*
 * Column names for the loop tables, with the id column taken from Android's BaseColumns.
 */
package com.alnetec.rhino

import android.provider.BaseColumns

object Column {
    const val id = BaseColumns._ID
    const val category = "category"
    const val style = "style"
    const val loop = "loop"
    const val section = "section"
}
