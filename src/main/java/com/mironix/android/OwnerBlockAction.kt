/*
 * Holds a message as a no-argument callback that, when invoked, stores it in blockState for
 * observers.
 */
package com.mironix.android

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class OwnerBlockAction(
    private val message: JsonObject,
    private val blockState: MutableState<JsonObject?>,
) : () -> Unit {
    override fun invoke() {
        blockState.value = message
    }
}
