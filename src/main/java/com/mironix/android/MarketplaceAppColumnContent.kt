/*
 * Stacks the marketplace's top area in one column: a header wired to the marketplace and chat view
 * models, then the in-app updater, then a progress bar shown only while the marketplace is busy.
 */
package com.mironix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class MarketplaceAppColumnContent(
    private val vm: MarketplaceViewModel,
    private val chat: ChatViewModel,
    private val updates: AppUpdateViewModel,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Back shows whenever the current screen differs from the selected tab, and a busy
            // marketplace disables the header. Messages calls the chat inbox when already on the
            // chat screen and otherwise opens messages.
            MarketplaceHeader(
                showBack = vm.screen != vm.tab,
                enabled = !vm.busy,
                signedIn = chat.signedIn,
                unread = chat.unread,
                onBack = vm::back,
                onPost = vm::newPost,
                onMessages = { if (vm.screen == "chat") chat.inbox() else vm.openMessages() },
                onProfile = vm::openAccount,
            )
            InAppUpdater(updates)
            if (vm.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
}
