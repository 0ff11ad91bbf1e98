package com.mironix.android

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference that calls loadEarlier; the receiver must be a ChatViewModel.
 */
internal class LoadEarlierRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    ChatViewModel::class.java, "loadEarlier",
    "loadEarlier()V",
    0,
), Function0<Unit> {
    override fun invoke() {
        (receiver as ChatViewModel).loadEarlier()
    }
}
