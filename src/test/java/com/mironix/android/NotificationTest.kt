/*
 * Checks chat push notifications: consent and the Android permission, registering the phone,
 * posting notifications, and unregistering. synchronizeChatDevice is called directly with a
 * FakePush that stands in for Firebase's token source, so each toggle is followed by a sync to
 * reach the server. Pushes come from the stub server's log and are delivered to
 * ChatMessagingService. The test shows that only conversations that are not open get a
 * notification.
 */
package com.mironix.android

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.google.firebase.messaging.RemoteMessage
import com.mironix.stub.MarketplaceStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NotificationTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @BeforeClass @JvmStatic fun server() { MarketplaceStubServer.start() }
    }

    /** The token Firebase would hand out for this installation. */
    private class FakePush(val value: String) : ChatPushRegistration {
        /**
         * Starts false, so a sync that turns it on is visible.
         */
        override var autoInitEnabled = false
        /**
         * Records that deleteToken was called, which is how a sync unregisters.
         */
        var deleted = false
        override suspend fun token() = value
        override suspend fun deleteToken() { deleted = true }
    }

    /**
     * The application context is the one the notification code and store are given.
     */
    private val context get() = rule.activity.applicationContext
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    /**
     * Runs one device sync, with the same check on whether notifications may be received that the
     * app itself uses.
     */
    private fun sync(push: ChatPushRegistration) = runBlocking {
        synchronizeChatDevice(MarketplaceStore(context), { ChatNotifications.canReceive(context) }, MarketplaceApi(), push)
    }

    /** The seller answers; a push the server logs for [device] is delivered to ChatMessagingService as Firebase would. */
    private fun answer(seller: String, conversation: String, device: String): Boolean {
        // Remembers the log size, so only lines written by this answer are searched.
        val before = MarketplaceStubServer.log.size
        // A unique body and nonce make every call a new message.
        runBlocking { MarketplaceApi().chat("conversations/$conversation/messages", seller, jsonObject("body" to "answer ${unique()}", "nonce" to unique())) }
        // A log line "push <device> <conversation> <unread>" splits into fields 2 and 3. No such
        // line means the device is not registered, and false is returned.
        val push = MarketplaceStubServer.log.drop(before).firstOrNull { it.startsWith("push $device ") }?.split(' ') ?: return false
        val service = Robolectric.setupService(ChatMessagingService::class.java)
        // The data message is handled on the main thread, as a real delivery would be.
        rule.ui { service.onMessageReceived(RemoteMessage.Builder("$device@fcm.googleapis.com").setData(mapOf("conversationId" to push[2], "unreadCount" to push[3])).build()) }
        return true
    }

    @Test
    fun controlsRegisterThePhoneNotifyOtherConversationsAndTurningOffOrSigningOutUnregisters() {
        val name = unique(); val token = account(name)
        val seller = runBlocking { MarketplaceApi().chat("auth/login", "", jsonObject("username" to "@golestan", "password" to "seller-pass")).text("token") }
        // Two conversations, on items 3 and 4: one to open, one left closed.
        val (first, second) = listOf("3", "4").map { item -> runBlocking { MarketplaceApi().chat("conversations", token, jsonObject("itemId" to item)).text("id") } }
        rule.signIn("@$name", "secret-pass")
        rule.ui { rule.vm.openMessages() }
        rule.shows(tr("Background delivery settings", "تنظیمات اعلان پس‌زمینه"))
        rule.shows(notificationStatusText("off"))

        // Enabling asks consent, then Android's permission.
        rule.click(tr("Enable message notifications", "فعال کردن اعلان پیام‌ها"))
        rule.click(tr("Enable", "فعال کردن"))
        // Exactly one permission, POST_NOTIFICATIONS, was asked for.
        assertEquals(POST_NOTIFICATIONS, shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(rule.activity.application).grantPermissions(POST_NOTIFICATIONS)
        // The status follows the device worker's outcome: without Play services it can get no push token.
        rule.shows(notificationStatusText("google_services"))
        val push = FakePush("push-$name")
        sync(push)
        assertTrue(push.autoInitEnabled)
        rule.shows(notificationStatusText("registered"))

        // A push for a conversation that is not open posts a notification; its tap opens that conversation.
        assertTrue(answer(seller, first, push.value))
        // The answer posted exactly one notification.
        val posted = notifications.allNotifications.single()
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(first, tap.getStringExtra("conversationId"))
        rule.deliver(tap)
        // Delivering the tap's intent selects that conversation and loads its messages.
        rule.waitUntil(20_000) { rule.chat.selected == first && rule.chat.messages.isNotEmpty() }
        rule.ui { context.getSystemService(NotificationManager::class.java)!!.cancelAll() }
        assertTrue(answer(seller, first, push.value))
        // No notification is posted for the conversation already open.
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(answer(seller, second, push.value))
        assertEquals(1, notifications.allNotifications.size)

        // Turning notifications off unregisters the phone: the server pushes no more.
        rule.click(tr("Inbox", "صندوق پیام"))
        rule.click(tr("Turn off message notifications", "خاموش کردن اعلان پیام‌ها"))
        sync(push)
        // Turning off deletes the token and stops auto-init.
        assertTrue(push.deleted && !push.autoInitEnabled)
        assertFalse(answer(seller, first, push.value))

        // So does signing out, once the session is gone.
        val again = FakePush("again-$name")
        // Re-enables notifications directly, skipping the consent steps already tested.
        rule.ui { ChatNotifications.setEnabled(context, true) }
        sync(again)
        assertTrue(answer(seller, first, again.value))
        rule.click(tr("Logout", "خروج"))
        rule.waitUntil(20_000) { !rule.chat.signedIn }
        sync(again)
        // After logout, a sync deletes the token even without a session.
        assertTrue(again.deleted)
        assertFalse(answer(seller, first, again.value))
    }
}
