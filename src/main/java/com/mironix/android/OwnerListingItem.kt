/*
 * Renders the owner's view of one listing inside a lazy list: its title, id and status, edit and
 * delete buttons, a button that copies the private management link, and entry points to messages
 * and a refresh. Most actions call MarketplaceViewModel directly, while Delete only sets
 * deleteState to true and leaves the rest to code observing that state. The model's busy flag and
 * the listing's raw client_deleted field gate the buttons, and the model's ownerToken feeds both
 * the copied link and the refresh.
 */
package com.mironix.android

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

internal class OwnerListingItem(
    private val owner: OwnerListing,
    private val context: Context,
    private val model: MarketplaceViewModel,
    private val deleteState: MutableState<Boolean>,
) {
    /**
     * Emits its children as siblings with no container of its own, so the caller's enclosing
     * layout arranges them; scope is not read.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            owner.listing.title,
            style = contentTextStyle(
                owner.listing.title,
                MaterialTheme.typography.headlineSmall,
            ),
        )
        Text(
            "#${owner.listing.id} · ${owner.listing.status}",
            color = MaterialTheme.colorScheme.primary,
        )

        // Editing and deleting are unavailable while busy or once the client has deleted the listing.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only the exact string "true" in client_deleted disables these buttons. Edit starts
            // in the model at once, unlike Delete below.
            Button(
                onClick = model::editOwner,
                enabled = !model.busy && text(owner.listing.raw, "client_deleted") != "true",
                content = { Text(tr("Edit", "ویرایش")) },
            )
            // Only raises the flag; the deletion itself happens wherever deleteState is observed.
            OutlinedButton(
                onClick = { deleteState.value = true },
                enabled = !model.busy && text(owner.listing.raw, "client_deleted") != "true",
                content = { Text(tr("Delete", "حذف")) },
            )
        }


        // The copied text puts NavigationPolicy.HOME directly before tib/s/ and the owner token
        // with no separator added. The clip label is localized, and an announcement follows the
        // copy. Unlike Refresh, this button is not disabled while busy.
        TextButton(
            onClick = {
                val clipboard = context.getSystemService(
                    Context.CLIPBOARD_SERVICE
                ) as android.content.ClipboardManager
                clipboard.setPrimaryClip(
                    android.content.ClipData.newPlainText(
                        tr("Private management link", "لینک خصوصی مدیریت"),
                        "${NavigationPolicy.HOME}tib/s/${model.ownerToken}",
                    )
                )
                model.announce(
                    tr(
                        "Private link copied. Keep it secure.",
                        "لینک خصوصی کپی شد. آن را محرمانه نگه دارید.",
                    )
                )
            },
            content = { Text(tr("Copy private link", "کپی لینک خصوصی")) },
        )
        Text(
            tr("Email inquiries", "پیام‌های ایمیلی"),
            style = MaterialTheme.typography.titleLarge,
        )
        // Stays enabled while the model is busy.
        TextButton(
            onClick = { model.openMessages() },
            content = { Text(tr("Messages", "پیام‌ها")) },
        )
        // Reloads by reopening the owner view with the same ownerToken.
        TextButton(
            onClick = { model.openOwner(model.ownerToken) },
            enabled = !model.busy,
            content = { Text(tr("Refresh", "به‌روزرسانی")) },
        )
    }
}
