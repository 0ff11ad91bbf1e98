/*
 * Drives the account and chat flows end to end under Robolectric against the marketplace stub
 * server, through Compose semantics nodes and the two view models behind the screens. The helpers
 * at the top extend the compose rule and are shared with the other test classes. They wait for
 * text, tap, scroll lazy lists, run blocks on the main thread, find the map in the latest dialog,
 * hand the activity new intents, and make confirmed accounts straight through the API using the
 * confirmation codes the stub server logs. Every test starts that server before it runs and builds
 * unique names, so accounts from earlier runs on the same server never clash.
 */
package com.mironix.android

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.mironix.stub.MarketplaceStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The star projection lets every helper accept whatever rule
 * createAndroidComposeRule<MainActivity>() returns, whatever activity rule type it wraps.
 */
internal typealias AppRule = AndroidComposeTestRule<*, MainActivity>
/**
 * ViewModelProvider(activity) hands back the instance already held in the activity's
 * ViewModelStore, so the test reads and drives the same state the screens show. It looks the
 * instance up again on each access.
 */
internal val AppRule.vm get() = ViewModelProvider(activity)[MarketplaceViewModel::class.java]
internal val AppRule.chat get() = ViewModelProvider(activity)[ChatViewModel::class.java]
/**
 * Polls for up to 20 seconds for any node whose text contains the given text; if none appears,
 * waitUntil fails the test with a timeout. Polling fetchSemanticsNodes instead of asserting keeps
 * a node that is not there yet from failing at once.
 */
internal fun AppRule.shows(text: String) = waitUntil(20_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
/**
 * shows matches substrings, but onNodeWithText needs exactly one node with exactly this text.
 * performScrollTo throws when the node has no scrollable parent, so runCatching lets such a node
 * be clicked where it stands.
 */
internal fun AppRule.click(text: String) { shows(text); onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick() }
/**
 * Picks the first node that can scroll to a child and has a vertical scroll range, that is the
 * first vertical list, then scrolls it until a node with the text is composed. This reaches
 * lazy-list items that performScrollTo cannot see before they exist.
 */
internal fun AppRule.scrollTo(text: String) { onAllNodes(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).onFirst().performScrollToNode(hasText(text)) }
/**
 * waitForIdle after the block lets recomposition and effects settle, so the next check sees the
 * change the block made.
 */
internal fun AppRule.ui(block: () -> Unit) { runOnUiThread(block); waitForIdle() }
/** The map of the map dialog on screen, read from the stand-in MapView inside the dialog's window. */
internal fun AppRule.shownMap(): MapLibreMap? {
    // A depth-first search of the view tree that returns the first MapView it meets, or null.
    fun find(view: View): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    // The map is returned right after getMapAsync, so it is non-null only if the callback ran
    // during that call. Callers that poll in waitUntil simply try again on null.
    var map: MapLibreMap? = null
    waitForIdle() // lets the dialog's window lay out its AndroidView
    // With no dialog shown, no window or no MapView in it, the chain stops and null is returned.
    ShadowDialog.getLatestDialog()?.window?.decorView?.let(::find)?.getMapAsync { map = it }
    return map
}
/**
 * Delivers the intent as a later launch would, through MainActivity.onNewIntent. The launch intent is
 * put back afterwards: ActivityScenario follows the activity by it and else never sees it close.
 */
internal fun AppRule.deliver(intent: Intent) = ui {
    val launch = activity.intent
    // onNewIntent is protected, so it is reached by reflection. getDeclaredMethod finds it only if
    // MainActivity declares the override itself.
    MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(activity, intent)
    activity.intent = launch
}
/**
 * Prefixes "t" to the last nine base-36 digits of System.nanoTime(), giving at most ten letters
 * and digits. It serves as both username and email local part.
 */
internal fun unique() = "t" + System.nanoTime().toString(36).takeLast(9)
/**
 * Takes the newest stub-server log line "code <email> <code>" and returns its last word, so a
 * later recovery request yields its own fresh code. If no such line exists, last throws
 * NoSuchElementException.
 */
internal fun code(email: String) = MarketplaceStubServer.log.last { it.startsWith("code $email ") }.substringAfterLast(' ')

/** A confirmed account "@<name>" (password "secret-pass") made through the server's API; returns its session token. */
internal fun account(name: String): String = runBlocking {
    val api = MarketplaceApi()
    // Registration with an empty session token returns a challenge. Confirming that challenge with
    // the emailed code then returns the session token.
    val challenge = api.chat("auth/register", "", jsonObject("email" to "$name@example.com", "name" to "Test $name", "username" to "@$name", "password" to "secret-pass")).text("challenge")
    api.chat("auth/confirm", "", jsonObject("challenge" to challenge, "code" to code("$name@example.com"))).text("token")
}

/**
 * Sets the username and calls loginAccount on the main thread, skipping the sign-in form, then
 * waits until the chat view model reports signedIn.
 */
internal fun AppRule.signIn(username: String, password: String) {
    ui { chat.username = username; chat.loginAccount(password) }
    waitUntil(20_000) { chat.signedIn }
}

/**
 * Both tests run on a 411×891 dp screen set by the qualifiers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatTest {
    /**
     * A fresh MainActivity is launched for each test.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @BeforeClass @JvmStatic fun server() { MarketplaceStubServer.start() }
    }

    /**
     * Finds the one editable node whose text includes the label and replaces its whole value. If
     * two fields match, the test fails.
     */
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    @Test
    fun accountIsRefusedAnInvalidUsernameThenCreatedSignsOutSignsInAndRecovers() {
        val name = unique(); val email = "$name@example.com"
        // The sign-in entry is reached by its content description, not by visible text.
        rule.onNodeWithContentDescription(tr("Sign in", "ورود")).performClick()
        rule.shows(tr("Create your account", "ایجاد حساب کاربری"))
        type(tr("Name", "نام"), "Test $name")
        // "ab" is the username the server is expected to refuse with invalid_username.
        type(tr("Username", "نام کاربری"), "ab")
        type("Email", email)
        type(tr("New password", "رمز عبور تازه"), "first-pass")
        type(tr("Confirm password", "تکرار رمز عبور"), "first-pass")
        rule.click(tr("Create account", "ایجاد شناسه "))
        rule.shows(chatFailureText("invalid_username"))
        // After the refusal no challenge is held, so the confirmation step has not started.
        assertEquals("", rule.chat.challenge)
        type(tr("Username", "نام کاربری"), name)
        rule.click(tr("Create account", "ایجاد شناسه "))
        rule.shows(tr("Check your email", "ایمیل خود را بررسی کنید"))
        // The code is read from the stub server's log, where the server records the mail it would
        // send.
        type(tr("Confirmation code", "کد تأیید"), code(email))
        rule.click(tr("Verify and create account", "تأیید و ایجاد شناسه "))
        rule.waitUntil(20_000) { rule.chat.signedIn }
        rule.shows(tr("Your account", "حساب شما")); rule.shows("@$name")

        rule.waitUntil(20_000) { !rule.chat.busy }
        rule.click(tr("Sign out", "خروج"))
        rule.waitUntil(20_000) { !rule.chat.signedIn }
        rule.click(tr("Already have an account? Sign in", "حساب کاربری دارید؟ وارد شوید"))
        type(tr("Username", "نام کاربری"), name)
        type(tr("Password", "رمز عبور"), "first-pass")
        rule.click(tr("Sign in", "ورود"))
        rule.waitUntil(20_000) { rule.chat.signedIn }
        // The display name comes back from the server's account data, which shows sign-in loaded
        // the account made above.
        assertEquals("Test $name", rule.chat.user!!.text("name"))

        rule.waitUntil(20_000) { !rule.chat.busy }
        rule.click(tr("Sign out", "خروج"))
        rule.waitUntil(20_000) { !rule.chat.signedIn }
        rule.click(tr("Already have an account? Sign in", "حساب کاربری دارید؟ وارد شوید"))
        // The recovery path: email, then the emailed code with a new password, which also signs
        // in.
        rule.click(tr("Forgot your password?", "رمز عبور را فراموش کرده\u200cاید؟"))
        type("Email", email)
        rule.click(tr("Send recovery code", "ارسال کد بازیابی"))
        rule.shows(tr("Check your email", "ایمیل خود را بررسی کنید"))
        type(tr("Confirmation code", "کد تأیید"), code(email))
        type(tr("New password", "رمز عبور تازه"), "second-pass")
        type(tr("Confirm password", "تکرار رمز عبور"), "second-pass")
        rule.click(tr("Save password and sign in", "ذخیره رمز و ورود"))
        rule.waitUntil(20_000) { rule.chat.signedIn }
        // The new password now signs in; the old one is refused.
        runBlocking {
            // This call throws if the new password is refused, which fails the test.
            MarketplaceApi().chat("auth/login", "", jsonObject("username" to "@$name", "password" to "second-pass"))
            // A successful login leaves exceptionOrNull null, and the cast to MarketplaceFailure
            // then throws. Only a refused login with status 400 passes.
            assertEquals(400, runCatching { MarketplaceApi().chat("auth/login", "", jsonObject("username" to "@$name", "password" to "first-pass")) }
                .exceptionOrNull().let { (it as MarketplaceFailure).status })
        }
    }

    @Test
    fun buyerMessagesSellerWhoAnswersLoadsEarlierAndMoreBlocksAndA401SignsOutKeepingTheConversation() {
        // token is the buyer's session, used for the API calls that set up conversations and
        // messages.
        val name = unique(); val token = account(name); val api = MarketplaceApi()
        // Enough conversations for a second inbox page.
        runBlocking { (2L..22L).forEach { api.chat("conversations", token, jsonObject("itemId" to "$it")) } }
        rule.signIn("@$name", "secret-pass")
        // Opens listing 1 through the view model instead of browsing to it.
        rule.ui { rule.vm.openListing(1) }
        rule.waitUntil(20_000) { rule.vm.detail != null }
        rule.scrollTo(tr("Message the seller", "پیام به فروشنده"))
        rule.click(tr("Message the seller", "پیام به فروشنده"))
        rule.waitUntil(20_000) { rule.chat.thread != null }
        // The conversation id is kept for API calls and for the final check that sign-out leaves
        // it selected.
        val id = rule.chat.selected
        // The thread screen has one editable node, the message box.
        rule.onNode(hasSetTextAction()).performTextReplacement("hello $name")
        rule.click(tr("Send", "ارسال"))
        rule.shows("hello $name")
        // More than one page of messages for the seller to load.
        runBlocking { repeat(55) { api.chat("conversations/$id/messages", token, jsonObject("body" to "note $it", "nonce" to "$name-$it")) } }
        rule.click(tr("Inbox", "صندوق پیام"))
        rule.scrollTo(tr("Load more", "بیشتر"))
        rule.click(tr("Load more", "بیشتر"))
        // Items 2 to 22 gave 21 conversations through the API, and listing 1 gave one more, so 22
        // means the second inbox page was loaded.
        rule.waitUntil(20_000) { rule.chat.conversations.size == 22 }

        rule.click(tr("Logout", "خروج"))
        rule.waitUntil(20_000) { !rule.chat.signedIn }
        // The seller account comes from the stub server's seed data.
        rule.signIn("@golestan", "seller-pass")
        // One "hello" plus 55 notes makes 56 new messages in this conversation's row.
        val row = "Test $name · " + tr("New", "جدید") + ": 56"
        rule.shows(row)
        // The total is only checked as at least 56, which leaves room for other unread messages
        // the seller has.
        assertTrue(rule.chat.unread >= 56)
        rule.click(row)
        // The thread opens with its newest 50 messages.
        rule.waitUntil(20_000) { rule.chat.messages.size == 50 }
        rule.scrollTo(tr("Earlier messages", "پیام‌های قبلی"))
        rule.click(tr("Earlier messages", "پیام‌های قبلی"))
        // "Earlier messages" adds the remaining 6, giving 56.
        rule.waitUntil(20_000) { rule.chat.messages.size == 56 }
        rule.onNode(hasSetTextAction()).performTextReplacement("answer $name")
        rule.click(tr("Send", "ارسال"))
        rule.waitUntil(20_000) { rule.chat.messages.any { it.text("body") == "answer $name" } }
        // Read back with the buyer's token, the seller's answer is the newest message on the
        // server too.
        runBlocking { assertEquals("answer $name", api.chat("conversations/$id", token).rows("messages").last().text("body")) }

        rule.click(tr("Block", "مسدود کردن"))
        rule.shows(tr("Messaging is blocked in this conversation.", "ارسال پیام در این گفتگو مسدود است."))
        rule.click(tr("Unblock", "رفع مسدودی"))
        rule.shows(tr("Block", "مسدود کردن"))
        // Once unblocked, the thread no longer reports blocked as "true".
        assertFalse(rule.chat.thread!!.text("blocked") == "true")

        // The server ends this session: the next request signs out and keeps the conversation open.
        // Sending in the same main-thread turn keeps the inbox poll from being that request before it.
        rule.onNode(hasSetTextAction()).performTextReplacement("after")
        rule.ui {
            // Deletes the stored session on the server, so the app's next request with that token
            // is refused.
            runBlocking { api.chat("session", MarketplaceStore(rule.activity).read("chat-token")!!, method = "DELETE") }
            rule.chat.send()
        }
        rule.waitUntil(20_000) { !rule.chat.signedIn }
        // Losing the session clears signedIn but keeps the same conversation selected.
        assertEquals(id, rule.chat.selected)
        rule.shows("Your session has ended")
    }
}
