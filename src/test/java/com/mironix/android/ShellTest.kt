/*
 * Drives MainActivity under Robolectric through its Compose semantics tree, against the
 * marketplace server that the companion starts once for the class. The first test taps each tab
 * and checks vm.screen and the text that appears. The second delivers VIEW intents for a
 * management link, a product link, a bare conversation id and a messages link, and waits on vm and
 * chat state between steps because each screen loads over the network.
 */
package com.mironix.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import com.mironix.stub.MarketplaceStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        // JUnit only runs a @BeforeClass method that is static, hence @JvmStatic. This makes the
        // server come up before the rule first launches the activity, and start() returns the
        // existing instance on any later call.
        @BeforeClass @JvmStatic fun server() { MarketplaceStubServer.start() }
    }

    /**
     * These are getters rather than stored values, so each use reads rule.vm again instead of a
     * value captured when the test object was built.
     */
    private val vm get() = rule.vm
    private val chat get() = rule.chat

    private fun shows(text: String) = rule.shows(text)

    /**
     * Requiring Role.Tab as well as the label keeps a heading or button with the same text from
     * matching. performClick on onNode fails unless exactly one node matches.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    /**
     * A null link leaves the intent without data, so open(null, id) delivers only the
     * conversationId extra. With a link and no id, the extra is put as null.
     */
    private fun open(link: String?, conversationId: String? = null) =
        rule.deliver(Intent(Intent.ACTION_VIEW, link?.let(Uri::parse)).putExtra("conversationId", conversationId))

    @Test
    fun startShowsBrowseWithHeaderAndEachTabOpensItsScreen() {
        shows(Brand.name)
        rule.waitUntil(20_000) { vm.listings.isNotEmpty() }
        assertEquals("browse", vm.screen)
        // What the first screen shows (the README's start command prints it).
        println(rule.onRoot().printToString())
        tab(tr("Saved", "ذخیره‌ها"))
        shows(tr("Save listings using the heart to find them here.", "محصولات را با دکمه قلب ذخیره کنید تا اینجا ببینید."))
        tab(tr("My listings", "محصولات من"))
        assertEquals("manage", vm.screen)
        tab(tr("More", "بیشتر"))
        shows("راهنمای خرید")
        // Without a default browser the support form's address is shown instead.
        // The update banner above may leave it below the fold.
        rule.scrollTo(tr("Contact support", "تماس با پشتیبانی"))
        rule.click(tr("Contact support", "تماس با پشتیبانی"))
        shows("https://marketplace.example/contactus")
        // The first of all matching nodes is clicked, so a second node carrying the guide title
        // cannot make the finder fail.
        rule.onAllNodesWithText("راهنمای خرید")[0].performClick()
        shows("پیش از خرید")
        tab(tr("Browse", "بازار"))
        assertEquals("browse", vm.screen)
        // Posting needs an account: the account screen opens with the notice.
        tab(tr("Post", "ثبت"))
        shows(tr("Sign in, then open My shop", "وارد حساب شوید و از فروشگاه من"))
        assertEquals("account", vm.screen)
    }

    @Test
    fun linkIntentsOpenTheirScreens() {
        val token = MarketplaceStubServer.tokenOf(2)
        // tokenOf(2) is the seeded token of listing 2. Each address in the next list differs from
        // the accepted one in a single way: a short token, another path segment, another host, an
        // extra segment, or a changed last character. Each must give null, and the address itself
        // serves as the failure message.
        assertEquals(token, managementToken("https://marketplace.example/tib/s/$token"))
        listOf("https://marketplace.example/tib/s/short", "https://marketplace.example/tib/x/$token", "https://evil.example/tib/s/$token",
            "https://marketplace.example/tib/s/$token/more", "https://marketplace.example/tib/s/${token.dropLast(1)}!").forEach { assertNull(it, managementToken(it)) }
        open("https://marketplace.example/tib/s/$token")
        rule.waitUntil(20_000) { vm.owner != null }
        assertEquals("owner" to 2L, vm.screen to vm.owner!!.listing.id)
        shows(vm.owner!!.listing.title)
        open("https://marketplace.example/products/3")
        rule.waitUntil(20_000) { vm.detail != null }
        assertEquals("detail" to 3L, vm.screen to vm.detail!!.id)
        // A notification's conversation id reaches the chat through vm.openMessages.
        val id = "0123abcd-0000-4000-8000-00000000beef"
        open(null, id)
        assertEquals("chat" to id, vm.screen to chat.selected)
        // @buyer with buyer-pass is the seeded account that already has one conversation, so the
        // list fills once it is signed in.
        rule.runOnUiThread { chat.username = "@buyer"; chat.loginAccount("buyer-pass") }
        rule.waitUntil(20_000) { chat.signedIn && chat.conversations.isNotEmpty() }
        rule.onNodeWithContentDescription(tr("Back", "بازگشت")).performClick()
        // The chat poll hands over once its request in flight returns, so visible follows a moment later.
        rule.waitUntil(20_000) { vm.screen == "browse" && !chat.visible }
        // The seeded conversation's id is a random UUID made when the server starts, so it is read
        // from the loaded list rather than written into the test.
        val conversation = text(chat.conversations.first(), "id")
        open("https://marketplace.example/messages?conversation=$conversation")
        rule.waitUntil(20_000) { chat.messages.isNotEmpty() }
        shows(text(chat.messages.last(), "body"))
        // While the chat shows its conversation, that conversation counts as in the foreground.
        rule.waitUntil(20_000) { chat.visible && ChatForeground.conversation == conversation }
    }
}
