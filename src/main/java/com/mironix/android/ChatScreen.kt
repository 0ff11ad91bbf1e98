/*
 * Renders the chat area entirely from ChatViewModel state: signed-out users get the account entry
 * screen, and signed-in users get either the inbox list or one open conversation, chosen by
 * whether vm.selected is blank. Every button and field calls back into the view model, and most
 * controls are disabled while vm.busy is true. The open conversation keeps a local follow flag
 * that auto-scrolls to the newest message and marks it read, pausing while the user scrolls away.
 * BackHandlerChat makes system back return from a conversation to the inbox.
 */
package com.mironix.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.material3.LocalTextStyle
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable

@Composable
fun ChatScreen(vm: ChatViewModel) {
    // Registered before the layout so back presses in an open conversation go to the inbox instead
    // of leaving the screen.
    BackHandlerChat(vm)
    // imePadding shrinks the column above the soft keyboard, which keeps the message composer at
    // the bottom visible.
    Column(Modifier.fillMaxSize().imePadding(), Arrangement.Top, Alignment.Start) {
        // The error banner sits above every mode, including the signed-out one, and clearError
        // dismisses it.
        vm.error?.let { Banner(it, true, vm::clearError) }
        if (!vm.signedIn) AccountEntryScreen(vm)
        else {
            // A blank selection means inbox mode; the same test at the next branch picks the list,
            // so the profile header and notification controls only appear above the inbox.
            if (vm.selected.isBlank()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), Arrangement.SpaceBetween, Alignment.Top) {
                    Column(Modifier.weight(1f).padding(top = 12.dp)) {
                        // The display name gets a style derived from its own text, while the
                        // username below is always laid out left-to-right in the default font.
                        Text(vm.user?.text("name") ?: "", style = contentTextStyle(vm.user?.text("name") ?: "", LocalTextStyle.current))
                        Text(
                            vm.user?.text("username") ?: "",
                            style = LocalTextStyle.current.copy(fontFamily = FontFamily.Default, textDirection = TextDirection.Ltr)
                        )
                    }
                    TextButton(onClick = vm::logout, enabled = !vm.busy) { Text(tr("Logout", "خروج")) }
                }
                MessageNotificationControls(vm)
            }
            if (vm.selected.isBlank()) {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    item { Text(tr("Inbox", "صندوق پیام"), style = MaterialTheme.typography.headlineMedium) }
                    if (vm.conversations.isEmpty()) item { Text(tr("No conversations.", "گفتگویی وجود ندارد.")) }
                    // Lazy list keys must be unique, so two conversations with the same id string
                    // would fail here.
                    items(vm.conversations, key = { it.text("id") }) {
                        ConversationItem(it, vm)
                    }
                    if (vm.moreConversations) item { LoadMoreItem(vm).invoke(this) }
                }
            } else {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    TextButton(onClick = vm::inbox, enabled = !vm.busy) { Text(tr("Inbox", "صندوق پیام")) }
                    TextButton(onClick = vm::toggleBlock, enabled = !vm.busy && vm.thread != null) {
                        // The block flag arrives as text, so only the exact string "true" counts
                        // as blocked.
                        val blocked = vm.thread?.text("blockedByMe") == "true"
                        Text(if (blocked) tr("Unblock", "رفع مسدودی") else tr("Block", "مسدود کردن"))
                    }
                }
                Text(
                    vm.thread?.text("title") ?: tr("Conversation", "گفتگو"),
                    Modifier.padding(horizontal = 16.dp),
                    style = contentTextStyle(vm.thread?.text("title") ?: tr("Conversation", "گفتگو"), MaterialTheme.typography.titleMedium)
                )
                val state = rememberLazyListState()
                // Keyed on the selection, so opening another conversation resets follow to true
                // and it starts scrolled to the newest message.
                val follow = remember(vm.selected) { mutableStateOf(true) }
                LaunchedEffect(state, vm.selected) {
                    snapshotFlow { state.isScrollInProgress to state.canScrollForward }.collect {
                        // Resting at the bottom (no scroll, nothing further below) turns following
                        // back on; any scroll in progress turns it off until the user returns to
                        // the end.
                        if (!it.first && !it.second) follow.value = true
                        else if (it.first) follow.value = false
                        if (!it.first && it.second && vm.loading) vm.loadMoreConversations()
                    }
                }
                // Used as an effect key so opening or closing the keyboard repeats the scroll to
                // the last message.
                val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
                LaunchedEffect(vm.messages.lastOrNull()?.text("sequence"), vm.selected, imeBottom) {
                    if (follow.value && vm.messages.isNotEmpty()) {
                        // The optional earlier and loading rows come before the messages, so the
                        // last message's item index shifts by each one shown; with 5 messages and
                        // only the earlier row, the index is 4 + 1 + 0 = 5.
                        val index = vm.messages.lastIndex + (if (vm.earlier) 1 else 0) + (if (vm.loading) 1 else 0)
                        state.scrollToItem(index)
                        // Marks the conversation read up to the newest message's sequence; a
                        // sequence that is not a valid Long skips the read call.
                        vm.messages.last().text("sequence").toLongOrNull()?.let(vm::read)
                    }
                }
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    state = state,
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The order of these header rows must match the offsets added when computing
                    // the scroll index above.
                    if (vm.earlier) item { LoadEarlierItem(vm).invoke(this) }
                    if (vm.loading) item { MarketplaceLoadingItem() }
                    if (!vm.loading && vm.messages.isEmpty()) item { Text(tr("No messages yet.", "هنوز پیامی وجود ندارد.")) }
                    items(vm.messages, key = { it.text("id") }) { message ->
                        Column(Modifier.fillMaxWidth()) {
                            val body = message.text("body")
                            Text(body, style = contentTextStyle(body, LocalTextStyle.current))
                            Text(chatDate(message.text("createdAt")), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                // This notice and the enabled checks on the field and Send button all use the same
                // "blocked" text flag, so input stays disabled while the notice is shown.
                if (vm.thread?.text("blocked") == "true") {
                    Text(
                        tr("Messaging is blocked in this conversation.", "ارسال پیام در این گفتگو مسدود است."),
                        Modifier.padding(12.dp)
                    )
                }
                Row(Modifier.fillMaxWidth().padding(12.dp), Arrangement.spacedBy(8.dp), Alignment.Top) {
                    OutlinedTextField(
                        vm.body,
                        vm::editBody,
                        Modifier.weight(1f),
                        enabled = !vm.busy && vm.thread != null && vm.thread?.text("blocked") != "true",
                        textStyle = contentTextStyle(vm.body, LocalTextStyle.current),
                        label = { Text(tr("Write a message", "یک پیام بنویسید")) },
                        maxLines = 4
                    )
                    Button(
                        { follow.value = true; vm.send() },
                        enabled = !vm.busy && vm.body.isNotBlank() && vm.thread != null && vm.thread?.text("blocked") != "true"
                    ) { Text(tr("Send", "ارسال")) }
                }
            }
        }
    }
}

@Composable
private fun BackHandlerChat(vm: ChatViewModel) {
    // Outside a conversation, or while busy, the handler is disabled and back falls through to the
    // default handling.
    val enabled = vm.selected.isNotBlank() && !vm.busy
    BackHandler(enabled = enabled) { vm.inbox() }
}

/**
 * Message timestamps reuse the marketplace date and time formatting unchanged.
 */
private fun chatDate(value: String): String = marketplaceDateTime(value)
