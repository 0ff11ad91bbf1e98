/*
 * A suspending wrapper that hands update monitoring entirely to the given view model.
 */
package com.mironix.android

internal suspend fun monitorAppUpdates(updates: AppUpdateViewModel) {
    updates.monitorUpdates()
}
