/*
 * Holds a message as a no-argument callback that, when invoked, stores it in replyState for
 * observers.
 */
package com.mironix.android

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class OwnerReplyAction(
    private val message: JsonObject,
    private val replyState: MutableState<JsonObject?>,
) : () -> Unit {
    override fun invoke() {
        replyState.value = message
    }
}
