/*
 * Lists the dialog kinds: reset, delete and back.
 */
package com.alnetec.loopmaker.support.util

enum class DialogType{
    Reset,
    Delete,
    Back
}
