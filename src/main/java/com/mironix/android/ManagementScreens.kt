package com.mironix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/** The manage tab: the listings whose private links this device keeps. */
@Composable
fun ManagementScreen(vm: MarketplaceViewModel) {
    val items = vm.managed
    if (items.isEmpty()) {
        EmptyState(tr("Listings you post appear here with their private management links.", "محصولاتی که ثبت می‌کنید با لینک خصوصی مدیریت اینجا نمایش داده می‌شوند."))
        return
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        items(items.size, key = { items[it].token }) { ManagementScreenItemContent(items, vm)(this, it) }
    }
}

@Composable
fun ManagementListingContent(listing: ManagedListing, vm: MarketplaceViewModel) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(listing.title, style = contentTextStyle(listing.title, MaterialTheme.typography.titleMedium))
        Text("#${listing.id}", style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ vm.openOwner(listing.token) }, enabled = !vm.busy) { Text(tr("Manage", "مدیریت")) }
            // Forgetting only drops the link from this device; the listing stays on the server.
            TextButton({ vm.forget(listing.token) }, enabled = !vm.busy) { Text(tr("Forget on this device", "حذف از این دستگاه")) }
        }
    }
}

/** The owner view of one listing, opened by its management token. */
@Composable
fun OwnerScreen(vm: MarketplaceViewModel) {
    val owner = vm.owner
    val context = LocalContext.current
    val deleteState = remember { mutableStateOf(false) }
    val replyState = remember { mutableStateOf<JsonObject?>(null) }
    val blockState = remember { mutableStateOf<JsonObject?>(null) }
    if (owner == null) {
        if (vm.ownerLoading) Loading()
        else EmptyState(tr("This listing could not be loaded.", "این محصول بارگیری نشد."), { vm.openOwner(vm.ownerToken) })
        return
    }
    val messages = owner.messages
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { val scope = this; Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { OwnerListingItem(owner, context, vm, deleteState)(scope) } }
        if (messages.isEmpty()) item { Text(tr("No inquiries yet.", "هنوز پیامی نرسیده است."), style = MaterialTheme.typography.bodySmall) }
        items(
            messages.size,
            OwnerItemsKey({ text(it as JsonObject, "id") }, messages),
            OwnerItemsContentType(OwnerItemsDefaultContentType, messages),
        ) { OwnerItemContent(messages, vm, replyState, blockState)(this, it) }
    }
    replyState.value?.let { message ->
        var body by remember(message) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { replyState.value = null },
            title = { Text(tr("Reply by email", "پاسخ با ایمیل")) },
            text = { OutlinedTextField(body, { body = it }, Modifier.fillMaxWidth(), label = { Text(tr("Your reply", "پاسخ شما")) }, minLines = 3, textStyle = contentTextStyle(body)) },
            confirmButton = {
                TextButton({ replyState.value = null; vm.ownerMessage(text(message, "id"), body.trim(), false) }, enabled = body.isNotBlank() && !vm.busy) { Text(tr("Send", "ارسال")) }
            },
            dismissButton = { TextButton({ replyState.value = null }) { Text(tr("Cancel", "انصراف")) } },
        )
    }
    blockState.value?.let { message ->
        AlertDialog(
            onDismissRequest = { blockState.value = null },
            title = { Text(tr("Block this sender?", "فرستنده مسدود شود؟")) },
            text = { Text(tr("You will no longer receive inquiries from this sender.", "دیگر پیامی از این فرستنده دریافت نمی‌کنید.")) },
            confirmButton = { TextButton({ blockState.value = null; vm.ownerMessage(text(message, "id"), null, true) }) { Text(tr("Block", "مسدود شود")) } },
            dismissButton = { TextButton({ blockState.value = null }) { Text(tr("Cancel", "انصراف")) } },
        )
    }
    if (deleteState.value) AlertDialog(
        onDismissRequest = { deleteState.value = false },
        title = { Text(tr("Delete this listing?", "این محصول حذف شود؟")) },
        text = { Text(tr("The listing is removed from the marketplace.", "محصول از بازار حذف می‌شود.")) },
        confirmButton = { TextButton({ deleteState.value = false; vm.deleteOwner() }) { Text(tr("Delete listing", "حذف محصول")) } },
        dismissButton = { TextButton({ deleteState.value = false }) { Text(tr("Cancel", "انصراف")) } },
    )
}
