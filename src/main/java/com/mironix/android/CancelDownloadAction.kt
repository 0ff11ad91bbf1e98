/*
 * Wraps the view model's cancelDownload call as a zero-argument callback.
 */
package com.mironix.android

internal class CancelDownloadAction(
    private val model: DirectUpdateViewModel,
) : () -> Unit {
    override fun invoke() {
        model.cancelDownload()
    }
}
