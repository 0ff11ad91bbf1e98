/*
 * A suspending wrapper that hands listing monitoring entirely to the marketplace view model.
 */
package com.mironix.android

internal suspend fun monitorListings(vm: MarketplaceViewModel) {
    vm.monitorListings()
}
