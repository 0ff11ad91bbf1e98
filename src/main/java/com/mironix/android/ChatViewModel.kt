/*
 * Drives the chat screen: signing up, logging in and recovering an account through a challenge
 * code, then polling the inbox and the open thread, sending messages, reporting reads, paging
 * older data and blocking. The session token, the signed-in user and the selected conversation are
 * shared by every operation, and results that come back after either the token or the selection
 * has changed are dropped. User-started operations go through action, which allows only one at a
 * time through busy. Every network call goes through request, and a 401 for the current token
 * clears the session but keeps the open conversation.
 */
package com.mironix.android

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ChatViewModel(
    application: Application,
    private val state: SavedStateHandle,
    private val api: MarketplaceApi,
) : AndroidViewModel(application) {
    /**
     * Builds a default MarketplaceApi for callers that supply only the application and saved
     * state; the primary constructor takes any api.
     */
    constructor(application: Application, state: SavedStateHandle) : this(application, state, MarketplaceApi())

    private val store = MarketplaceStore(application)
    /**
     * A blank token means signed out, as checked by signedIn.
     */
    private var token by mutableStateOf(store.read("chat-token") ?: "")
    /**
     * A missing stored value parses as an empty string and fails, as does malformed JSON or a
     * non-object, so runCatching leaves user null in each of these cases.
     */
    var user by mutableStateOf(runCatching { json.parseToJsonElement(store.read("chat-user") ?: "").jsonObject }.getOrNull()); private set
    var email by mutableStateOf(user?.text("email").orEmpty())
    var name by mutableStateOf(user?.text("name").orEmpty())
    var code by mutableStateOf("")
    var username by mutableStateOf("@")
    var authMode by mutableStateOf("create"); private set
    var challenge by mutableStateOf(""); private set
    var conversations by mutableStateOf(listOf<JsonObject>()); private set
    var moreConversations by mutableStateOf(false); private set
    var unread by mutableStateOf(0); private set
    /**
     * Kept in SavedStateHandle so the open conversation survives process recreation.
     */
    var selected by mutableStateOf(state.get<String>("chat-selected").orEmpty()); private set
    var thread by mutableStateOf<JsonObject?>(null); private set
    var messages by mutableStateOf(listOf<JsonObject>()); private set
    var earlier by mutableStateOf(false); private set
    /**
     * Reads the draft for the restored selection, so this must stay declared after selected.
     */
    var body by mutableStateOf(store.read("chat-draft-$selected").orEmpty()); private set
    var busy by mutableStateOf(false); internal set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); internal set
    /**
     * Set by the UI; it picks the polling interval, whether the conversation counts as in the
     * foreground, and whether reads are reported.
     */
    var visible = false
    /**
     * Highest sequence already reported as read; reset to 0 on select and after a failed report.
     */
    private var lastRead = 0L
    /**
     * Item whose conversation should be opened once signed in; 0 means none.
     */
    private var pendingItem = 0L
    /**
     * Conversation id, trimmed text and nonce of the last send that has not yet succeeded.
     */
    private var retry: Triple<String, String, String>? = null

    val signedIn get() = token.isNotBlank() && !user?.text("username").isNullOrBlank()

    fun clearError() { error = null }

    /**
     * Returns at once while busy, so a second tap is ignored rather than queued. Cancellation is
     * rethrown so the coroutine really stops, and busy is always reset in finally.
     */
    private fun action(block: suspend () -> Unit) {
        if (busy) return
        busy = true; error = null
        viewModelScope.launch {
            try { block() } catch (exception: CancellationException) { throw exception
            } catch (exception: Exception) { error = if (exception is MarketplaceFailure) exception.message else chatFailureText("") } finally { busy = false }
        }
    }

    /**
     * Clearing challenge and code sends the user back to the first step of the chosen flow.
     */
    fun accountMode(mode: String) { if (!busy) { authMode = mode; challenge = ""; code = ""; error = null } }
    fun createAccount(password: String) = action {
        val response = request("auth/register", jsonObject("email" to email.trim(), "name" to name.trim(), "username" to username, "password" to password))
        challenge = response.text("challenge")
    }
    fun loginAccount(password: String) = action {
        acceptAccount(request("auth/login", jsonObject("username" to username, "password" to password)))
    }
    fun requestRecovery() = action {
        val response = request("auth/recover", jsonObject("email" to email.trim()))
        challenge = response.text("challenge")
    }
    /**
     * Password defaults to empty because only the recover mode sends it.
     */
    fun confirmAccount(password: String = "") = action {
        val response = request("auth/confirm", buildJsonObject {
            put("challenge", challenge); put("code", code.trim().normalizedDigits())
            if (authMode == "recover") put("password", password)
        })
        acceptAccount(response)
    }

    /**
     * A token that is not 64 lowercase hex characters, or a username outside "@" plus 3 to 32 of
     * [a-z0-9_], makes require throw, which action reports as a failure.
     */
    private suspend fun acceptAccount(response: JsonObject) {
        val nextToken = response.text("token")
        require(Regex("[a-f0-9]{64}").matches(nextToken))
        val nextUser = response.obj("user")
        val username = nextUser.text("username")
        require(Regex("@[a-z0-9_]{3,32}").matches(username))
        // Stored chat data is wiped only when a different account signs in; with no previous user,
        // nothing is cleared.
        if (user != null && user?.text("id") != nextUser.text("id")) {
            store.clearChat()
        }
        token = nextToken
        user = nextUser
        store.write("chat-token", token); store.write("chat-user", nextUser.toString()); code = ""; challenge = ""
        ChatNotifications.register(getApplication())
        refreshInbox()
        startPending()
    }

    /**
     * With no conversation id this returns to the inbox. The item is opened now only when signed
     * in; otherwise it waits in pendingItem until acceptAccount runs startPending.
     */
    fun destination(item: Long, conversation: String) {
        pendingItem = item
        if (conversation.isNotBlank()) select(conversation) else {
            selected = ""; state["chat-selected"] = ""; thread = null; messages = emptyList()
            ChatForeground.conversation = null
        }
        if (signedIn && item > 0) {
            action { startPending() }
        }
    }

    /**
     * pendingItem is zeroed before the request, so a failed request is not repeated on a later
     * sign-in.
     */
    private suspend fun startPending() {
        val item = pendingItem
        if (item <= 0) return
        pendingItem = 0
        val response = request("conversations", buildJsonObject { put("itemId", item) })
        select(response.text("id"))
    }

    fun select(id: String) {
        // Reselecting the same id reloads when its thread has not arrived yet.
        if (id == selected && thread != null) return
        selected = id; state["chat-selected"] = id; thread = null; messages = emptyList()
        earlier = false; lastRead = 0; body = store.read("chat-draft-$id").orEmpty(); error = null
        ChatForeground.conversation = id.takeIf { visible }
        // Uses loading instead of action, so the load runs even while another action holds busy.
        if (signedIn) viewModelScope.launch { loading = true
            try { refreshThread() } catch (exception: CancellationException) { throw exception
            } catch (exception: Exception) { error = if (exception is MarketplaceFailure) exception.message else chatFailureText("") } finally { loading = false }
        }
    }

    fun inbox() {
        if (busy) return
        selected = ""; state["chat-selected"] = ""; thread = null; messages = emptyList()
        ChatForeground.conversation = null
        error = null
    }

    /**
     * Runs until its coroutine is cancelled: one session check, then polling, with every
     * non-cancellation error ignored.
     */
    suspend fun monitor() {
        if (token.isNotBlank()) try {
            val tokenAtStart = token
            val response = request("session")
            // A login or logout during the request makes the fetched user stale.
            if (tokenAtStart == token) {
                user = response.obj("user")
                store.write("chat-user", user.toString())
            }
        } catch (exception: CancellationException) { throw exception
        } catch (_: Exception) { }
        while (coroutineContext.isActive) {
            // Skipped while an action is running, so the poll does not overlap with it.
            if (signedIn && !busy) try { refreshInbox(); if (visible && selected.isNotBlank()) refreshThread() } catch (exception: CancellationException) { throw exception
            } catch (_: Exception) { }
            delay(if (visible) 3_000 else 15_000)
        }
    }

    internal suspend fun refreshInbox() {
        val tokenAtStart = token
        val response = request("conversations")
        if (tokenAtStart != token) return
        val fetched = response.rows("conversations")
        // The fetched page goes first and replaces entries with the same id; older pages already
        // loaded stay behind it. Fetched [B, A] over [A, C, D] gives [B, A, C, D].
        conversations = fetched + conversations.filterNot { old -> fetched.any { it.text("id") == old.text("id") } }
        // Falls back to summing the per-conversation unread counts when unreadTotal is missing or
        // not an integer.
        unread = response["unreadTotal"]?.jsonPrimitive?.intOrNull?.coerceAtLeast(0) ?: conversations.sumOf { it.text("unread").toIntOrNull() ?: 0 }
        ChatNotifications.updateBadge(getApplication(), unread)
        // Once more than 40 conversations are loaded, the first page's hasMore no longer
        // overwrites the value set by loadMoreConversations.
        if (conversations.size <= 40)
            moreConversations = response.text("hasMore") == "true"
    }

    /**
     * distinctBy keeps the first copy, so an existing message wins over an incoming one with the
     * same sequence; a non-numeric sequence sorts as 0.
     */
    private fun merge(values: List<JsonObject>): List<JsonObject> =
        (messages + values).distinctBy { it.text("sequence") }.sortedBy { it.text("sequence").toLongOrNull() ?: 0 }

    internal suspend fun refreshThread() {
        val conversationId = selected
        val tokenAtStart = token
        if (conversationId.isBlank()) return
        val response = request("conversations/$conversationId")
        // Drops the response if the user switched conversation or the session changed while
        // waiting.
        if (conversationId != selected || tokenAtStart != token) return
        thread = response.obj("conversation")
        val fetched = response.rows("messages")
        // Unlike merge, fetched copies replace stored messages with the same sequence, so edits
        // and status changes show up.
        messages = (messages.filterNot { old -> fetched.any { it.text("sequence") == old.text("sequence") } } + fetched)
            .sortedBy { it.text("sequence").toLongOrNull() ?: 0 }
        // As with conversations, hasMore from the newest page stops applying once more than 50
        // messages are loaded.
        if (messages.size <= 50)
            earlier = response.text("hasMore") == "true"
    }

    fun editBody(value: String) {
        // Longer input is ignored whole, not truncated.
        if (value.length <= 4000) { body = value; store.write("chat-draft-$selected", value) }
    }

    fun send() = action {
        val conversationId = selected; val value = body.trim()
        if (conversationId.isBlank() || value.isBlank()) return@action
        // The nonce is reused when the same text is resent to the same conversation.
        if (retry?.first != conversationId || retry?.second != value) retry = Triple(conversationId, value, UUID.randomUUID().toString())
        val response = request("conversations/$conversationId/messages", jsonObject("body" to value, "nonce" to retry!!.third))
        // Draft and retry are cleared only after the server accepts the message.
        store.write("chat-draft-$conversationId", null); retry = null
        // The text box is cleared only if the user is still on that conversation.
        if (selected == conversationId) { messages = merge(listOf(response.obj("message"))); body = "" }
        refreshInbox()
    }

    /**
     * Only reads that move forward are reported. lastRead is raised before the request so repeated
     * calls for the same sequence send nothing.
     */
    fun read(sequence: Long) {
        if (!visible || sequence <= lastRead || selected.isBlank()) return
        lastRead = sequence
        val conversationId = selected
        viewModelScope.launch {
            try {
                request("conversations/$conversationId/read", buildJsonObject { put("sequence", sequence) })
                refreshInbox()
            } catch (exception: CancellationException) { throw exception
            } catch (_: Exception) { if (conversationId == selected) lastRead = 0 }
        }
    }

    fun loadEarlier() = action {
        val conversationId = selected
        // Messages are sorted ascending, so the first one is the oldest; with none loaded there is
        // nothing to page from.
        val oldest = messages.firstOrNull()?.text("sequence") ?: return@action
        val response = request("conversations/$conversationId?before=$oldest")
        if (conversationId == selected) { messages = merge(response.rows("messages")); earlier = response.text("hasMore") == "true" }
    }

    fun loadMoreConversations() = action {
        // The offset is the number already loaded, e.g. 40 rows ask for the 41st onward.
        val response = request("conversations?offset=${conversations.size}")
        conversations = (conversations + response.rows("conversations")).distinctBy { it.text("id") }
        moreConversations = response.text("hasMore") == "true"
    }

    fun toggleBlock() = action {
        val conversationId = selected
        // Inverts the current state: anything but "true" means block.
        val blocked = thread?.text("blockedByMe") != "true"
        request("conversations/$conversationId/block", buildJsonObject { put("blocked", blocked) }); refreshThread()
    }

    /**
     * If the DELETE fails, the local session remains unless request already cleared it on a 401.
     */
    fun logout() = action { request("session", method = "DELETE"); clearSession() }

    /**
     * With preserveConversation the selection and the form fields survive, so after signing back
     * in the same conversation can load again.
     */
    private fun clearSession(preserveConversation: Boolean = false) {
        val preservedConversation = if (preserveConversation) selected else ""
        token = ""; user = null; unread = 0; conversations = emptyList(); thread = null
        messages = emptyList(); body = ""; retry = null
        selected = preservedConversation; state["chat-selected"] = preservedConversation
        store.clearChat()
        if (!preserveConversation) {
            email = ""; name = ""; username = "@"; code = ""
            challenge = ""; authMode = "create"; pendingItem = 0
        }
        ChatNotifications.register(getApplication())
        ChatForeground.conversation = null
    }

    private suspend fun request(
        path: String,
        payload: JsonObject? = null,
        method: String = if (payload == null) "GET" else "POST",
    ): JsonObject {
        // Captured so a 401 from an older token cannot clear a session started during the call.
        val tokenAtStart = token
        try {
            return api.chat(path, tokenAtStart, payload, method)
        } catch (failure: MarketplaceFailure) {
            // Only a rejection of the token still in use ends the session.
            if (failure.status == 401 && token == tokenAtStart) clearSession(preserveConversation = true)
            throw failure
        }
    }
}
