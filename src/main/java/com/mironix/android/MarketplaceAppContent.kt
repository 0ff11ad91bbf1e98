/*
 * Builds the root marketplace UI: MarketplaceApp gets the three view models, passes an incoming
 * link on once, runs the update, listing and chat polls while the activity is started, and hands
 * the current chat item and conversation to the chat view model. It then draws
 * MarketplaceAppContent, a Scaffold with a top bar and a bottom bar. Below the bars it shows the
 * notice and error banners, then one screen chosen by the string vm.screen.
 */
package com.mironix.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/** Root marketplace UI. */
@Composable
fun MarketplaceApp(incoming: String?, onConsumed: () -> Unit) {
    MarketplaceTheme {
        // The view models come from the activity's ViewModelStore, so they outlive recompositions
        // and configuration changes.
        val vm = viewModel<MarketplaceViewModel>()
        val chat = viewModel<ChatViewModel>()
        val updates = viewModel<AppUpdateViewModel>()
        // Keyed on the link value, so each new link is accepted once. Calling onConsumed
        // afterwards lets the caller reset it to null, and a null run does nothing.
        LaunchedEffect(incoming) { if (incoming != null) { vm.acceptLink(incoming); onConsumed() } }
        // The polls run only while the activity is started. The chat poll restarts, once the
        // previous one has ended, whenever the chat screen shows or hides, so ChatViewModel.visible
        // and ChatForeground follow it.
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // The keys are the view models, which stay the same, so the effect starts once.
        // repeatOnLifecycle cancels all three polls on stop and starts them again on start.
        LaunchedEffect(vm, chat, updates) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { monitorAppUpdates(updates) }
                launch { monitorListings(vm) }
                // collectLatest cancels a running monitorChat when the screen's chat state flips.
                // The finally block clears visible even when that poll is cancelled.
                snapshotFlow { vm.screen == "chat" }.collectLatest { shown -> chat.visible = shown; try { monitorChat(chat, vm) } finally { chat.visible = false } }
            }
        }
        // Each arrival on the chat screen (vm.openMessages) hands its item and conversation to the
        // chat; the saved key keeps a recreated activity from handing them on again.
        var handled by rememberSaveable { mutableStateOf("") }
        // For example, item 12 and conversation 7 give "12/7". Any screen other than chat gives an
        // empty target.
        val target = if (vm.screen == "chat") "${vm.chatItemId}/${vm.chatConversationId}" else ""
        // handled is set on every run, including to empty when chat hides. Returning later to the
        // same pair therefore hands it on again, and only a restored key equal to the current
        // target is skipped.
        LaunchedEffect(target) { if (target.isNotEmpty() && target != handled) chat.destination(vm.chatItemId, vm.chatConversationId); handled = target }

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
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = { MarketplaceAppColumnContent(vm, chat, updates).invoke() },
            bottomBar = { MarketplaceAppNavigationContent(vm).invoke() },
            contentWindowInsets = WindowInsets(0),
        ) { padding ->
            Column(Modifier.padding(padding).consumeWindowInsets(padding).fillMaxSize()) {
                vm.notice?.let { Banner(it, false, vm::clearNotice) }
                vm.error?.let { Banner(it, true, vm::clearNotice) }
                // "post" and "edit" share one form, and any unlisted value, including an unknown
                // one, shows MoreScreen.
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
