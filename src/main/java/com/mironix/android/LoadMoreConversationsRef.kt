package com.mironix.android

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference that calls loadMoreConversations; the receiver must be a ChatViewModel, or the
 * cast fails on invoke.
 */
internal class LoadMoreConversationsRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    ChatViewModel::class.java, "loadMoreConversations",
    "loadMoreConversations()V",
    0,
), Function0<Unit> {
    override fun invoke() {
        (receiver as ChatViewModel).loadMoreConversations()
    }
}
