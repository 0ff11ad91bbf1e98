/*
 * Turns discard into a zero-argument callback that is visible only inside this file.
 */
package com.mironix.android

private class DiscardDownloadAction(
    private val model: DirectUpdateViewModel,
) : () -> Unit {
    override fun invoke() {
        model.discard()
    }
}
