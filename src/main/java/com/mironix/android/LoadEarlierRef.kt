package com.mironix.android

/**
 * Bound reference that calls loadEarlier; the receiver must be a ChatViewModel.
 */
internal class LoadEarlierRef(
    private val receiver: Any,
) : Function0<Unit> {
    override fun invoke() {
        (receiver as ChatViewModel).loadEarlier()
    }
}
