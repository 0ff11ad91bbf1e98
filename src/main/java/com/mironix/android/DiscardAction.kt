/*
 * Exposes the view model's discard call as a plain zero-argument function.
 */
package com.mironix.android

internal class DiscardAction(
    private val model: DirectUpdateViewModel,
) : () -> Unit {
    override fun invoke() {
        model.discard()
    }
}
