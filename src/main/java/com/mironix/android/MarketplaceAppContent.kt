package com.mironix.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Root marketplace UI. */
@Composable
fun MarketplaceApp() {
    MarketplaceTheme {
        // remember keeps these view models across recompositions only; they are recreated whenever
        // this composable leaves and re-enters the composition.
        val vm = remember { MarketplaceViewModel() }
        val chat = remember { ChatViewModel() }
        val updates = remember { AppUpdateViewModel() }

        MarketplaceAppContent(vm, chat, updates)
    }
}

@Composable
private fun MarketplaceAppContent(
    vm: MarketplaceViewModel,
    chat: ChatViewModel,
    updates: AppUpdateViewModel,
) {
    SystemBarSafeSurface(color = MaterialTheme.colorScheme.surfaceContainer) {
        // Scaffold gets zero content insets, and the column consumes the padding it applies so
        // that nested content does not add the same insets again.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = { MarketplaceTopBar(vm, chat, updates) },
            bottomBar = { MarketplaceBottomBar(vm) },
            contentWindowInsets = WindowInsets(0),
        ) { padding ->
            Column(Modifier.padding(padding).consumeWindowInsets(padding).fillMaxSize()) {
                // Notice sits above error, both may show together, and either one's dismiss calls
                // clearNotice.
                vm.notice?.let { Banner(it, false, vm::clearNotice) }
                vm.error?.let { Banner(it, true, vm::clearNotice) }
                // Any unrecognised screen value falls back to MoreScreen; "post" and "edit" share
                // ListingForm.
                when (vm.screen) {
                    "browse" -> BrowseScreen(vm)
                    "saved" -> ListingFeed(
                        listings = vm.saved,
                        vm = vm,
                        empty = tr(
                            "Save listings using the heart to find them here.",
                            "محصولات را با دکمه قلب ذخیره کنید تا اینجا ببینید.",
                        ),
                    )

                    "manage" -> ManagementScreen(vm)
                    "chat" -> ChatScreen(chat)
                    "account" -> AccountScreen(chat) { vm.openMessages() }
                    "detail" -> DetailScreen(vm)
                    "post", "edit" -> ListingForm(vm)
                    "shop" -> MakerShopScreen(vm)
                    "my-shop" -> MyShopScreen(vm)
                    "owner" -> OwnerScreen(vm)
                    else -> MoreScreen(vm)
                }
            }
        }
    }
}
