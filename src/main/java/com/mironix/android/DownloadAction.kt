/*
 * Exposes the view model's download call as a zero-argument callback.
 */
package com.mironix.android

internal class DownloadAction(
    private val model: DirectUpdateViewModel,
) : () -> Unit {
    override fun invoke() {
        model.download()
    }
}
