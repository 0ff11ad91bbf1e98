/*
 * Shared holder of the currently open conversation id, null when none.
 */
package com.mironix.android

object ChatForeground {
    @Volatile
    var conversation: String? = null
}
