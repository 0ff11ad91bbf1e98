package com.mironix.android

/**
 * Bound reference that calls loadMoreConversations on the chat.
 */
internal class LoadMoreConversationsRef(
    private val chat: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        chat.loadMoreConversations()
    }
}
