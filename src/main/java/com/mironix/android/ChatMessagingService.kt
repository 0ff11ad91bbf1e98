/*
 * Receives Firebase push events: it saves rotated tokens and re-registers, shows notifications for
 * messages that carry a conversation id, and reschedules unread syncing when pending messages are
 * dropped.
 */
package com.mironix.android

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ChatMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        MarketplaceStore(this).write("push-token", token)
        ChatNotifications.register(this, true)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Messages without a conversationId show nothing.
        message.data["conversationId"]?.let {
            ChatNotifications.show(
                this,
                it,
                message.data["unreadCount"]?.toIntOrNull() ?: 1
            )
        }
    }

    override fun onDeletedMessages() {
        ChatNotifications.register(this)
        // Pending messages were dropped, so refresh the unread state.
        ChatUnreadWorker.schedule(this)
    }
}
