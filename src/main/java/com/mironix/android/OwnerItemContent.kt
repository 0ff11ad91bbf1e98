/*
 * Draws one incoming message as an outlined card showing sender name, formatted creation time,
 * body and any earlier replies, then Reply and Block buttons. The class holds the message list and
 * two caller-owned MutableState holders. Each button's click handler is built from its message and
 * one holder via OwnerReplyAction or OwnerBlockAction. Both buttons are disabled while model.busy
 * is true.
 */
package com.mironix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.JsonObject

internal class OwnerItemContent(
    private val items: List<JsonObject>,
    private val model: MarketplaceViewModel,
    private val replyState: MutableState<JsonObject?>,
    private val blockState: MutableState<JsonObject?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; an out-of-range index throws before anything is drawn.
        val message = items[index]
        OutlinedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text(message, "sender_name"), style = contentTextStyle(text(message, "sender_name"), MaterialTheme.typography.titleMedium))
                // A blank formatted date drops the line entirely, so no empty Text adds an extra
                // 8dp gap in the spaced column.
                marketplaceDateTime(text(message, "created_at")).takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                Text(text(message, "body"), style = contentTextStyle(text(message, "body"), LocalTextStyle.current))
                // Each entry of the message's replies array gets its own primary-coloured line;
                // with no replies nothing is drawn.
                rows(message, "replies").forEach { reply ->
                    Text(tr("Your reply: ", "پاسخ شما: ") + text(reply, "body"), color = MaterialTheme.colorScheme.primary)
                }
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(
                        onClick = OwnerReplyAction(message, replyState),
                        enabled = !model.busy,
                        content = {
                        Text(tr("Reply", "پاسخ دادن"))
                    })
                    TextButton(
                        onClick = OwnerBlockAction(message, blockState),
                        enabled = !model.busy,
                        content = {
                        Text(tr("Block sender", "مسدود کردن"))
                    })
                }
            }
        }
    }
}
