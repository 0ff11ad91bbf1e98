package com.mironix.android

/**
 * Bound reference that calls loadMoreConversations; the receiver must be a ChatViewModel, or the
 * cast fails on invoke.
 */
internal class LoadMoreConversationsRef(
    private val receiver: Any,
) : Function0<Unit> {
    override fun invoke() {
        (receiver as ChatViewModel).loadMoreConversations()
    }
}
