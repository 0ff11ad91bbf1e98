/*
 * Runs a view-model action, rethrows cancellation, stores other exceptions as the error and always
 * clears busy.
 */
package com.mironix.android

import java.util.concurrent.CancellationException

internal suspend fun MarketplaceViewModel.runMarketplaceAction(block: suspend () -> Unit) {
    try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        this.error = failure(error)
    } finally {
        busy = false
    }
}
