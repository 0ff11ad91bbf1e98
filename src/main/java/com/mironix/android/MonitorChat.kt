package com.mironix.android

import android.app.Application

internal suspend fun monitorChat(chat: ChatViewModel, vm: MarketplaceViewModel) {
    try {
        // Only an open, non-blank conversation counts as being in the foreground.
        val selected = chat.selected
        ChatForeground.conversation = if (!chat.visible || selected.isBlank()) null else selected
        ChatNotifications.register(vm.getApplication<Application>())
        chat.monitor()
    } finally {
        // Cleared even on failure or cancellation, so no conversation stays marked foreground.
        ChatForeground.conversation = null
    }
}
