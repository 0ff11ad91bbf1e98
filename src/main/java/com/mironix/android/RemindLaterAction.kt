/*
 * Exposes AppUpdateViewModel.remindLater as a zero-argument callback.
 */
package com.mironix.android

internal class RemindLaterAction(
    private val model: AppUpdateViewModel,
) : () -> Unit {
    override fun invoke() {
        model.remindLater()
    }
}
