package com.mironix.android

import androidx.compose.runtime.Composable

internal class MarketplaceAppNavigationContent(private val vm: MarketplaceViewModel) {
    @Composable
    operator fun invoke() {
        // The bottom bar is hidden on the chat and account screens.
        if (vm.screen !in listOf("chat", "account")) {
            // Picking "post" starts a new post instead of calling selectTab.
            MarketplaceBottomNavigation(
                selected = vm.tab,
                enabled = !vm.busy,
                onSelect = { key -> if (key == "post") vm.newPost() else vm.selectTab(key) },
            )
        }
    }
}
