/*
 * Draws one lazy-list row per managed listing by putting the listing at the given index inside a
 * full-width outlined card.
 */
package com.mironix.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class ManagementScreenItemContent(
    private val items: List<ManagedListing>,
    private val vm: MarketplaceViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The caller must pass an index within items, or this lookup throws.
        val listing = items[index]
        OutlinedCard(Modifier.fillMaxWidth()) { ManagementListingContent(listing = listing, vm = vm) }
    }
}
