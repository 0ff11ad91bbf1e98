/*
 * Turns download into a zero-argument callback that is visible only inside this file.
 */
package com.mironix.android

private class StartDownloadAction(
    private val model: DirectUpdateViewModel,
) : () -> Unit {
    override fun invoke() {
        model.download()
    }
}
