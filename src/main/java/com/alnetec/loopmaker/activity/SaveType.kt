/*
 * Two string constants: new_ holds "new" and over holds "over".
 */
package com.alnetec.loopmaker.activity

object SaveType {
    const val new_ = "new"
    const val over = "over"
}
