package com.mironix.android

/**
 * Bound reference that calls loadEarlier on the chat.
 */
internal class LoadEarlierRef(
    private val chat: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        chat.loadEarlier()
    }
}
