/*
 * Click action that selects the conversation whose id is read from the held JSON.
 */
package com.mironix.android

import kotlinx.serialization.json.JsonObject

internal class SelectConversation(
    private val vm: ChatViewModel,
    private val value: JsonObject,
) : () -> Unit {
    override fun invoke() {
        vm.select(value.text("id"))
    }
}
