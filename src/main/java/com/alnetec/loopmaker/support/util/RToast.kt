/*
 * Enumerates three constants, NORMAL, WARNING and ERROR, with ordinals zero to two.
 */
package com.alnetec.loopmaker.support.util

enum class RToast {
    NORMAL,
    WARNING,
    ERROR
}
