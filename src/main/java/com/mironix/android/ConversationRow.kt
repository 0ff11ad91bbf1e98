/*
 * Draws one inbox entry from a JSON object: a bold title, a meta line joining the other party's
 * name with an unread count, an optional left-to-right username, and a two-line preview.
 * ConversationItem puts this inside a full-width card whose click selects the conversation.
 */
package com.mironix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject

/**
 * Holds the conversation JSON that every text line reads from by key.
 */
internal class ConversationRow(
    private val value: JsonObject,
) {
    @Composable
    fun invoke(
        scope: ColumnScope,
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The style comes from contentTextStyle applied to the title's own text, and the meta
            // and preview lines follow the same pattern.
            Text(
                value.text("title"),
                fontWeight = FontWeight.Bold,
                style = contentTextStyle(
                    value.text("title"),
                    LocalTextStyle.current
                ),
            )
            // The unread suffix appears only when the count parses to more than zero. For example,
            // an unread value of 3 gives the name, a dot separator and the localized New label
            // with 3, while a blank or non-numeric count is treated as 0 and leaves just the name.
            val meta = value.text("otherName") + if ((value.text("unread")
                    .toIntOrNull() ?: 0
                        ) > 0
            ) " · " + tr(
                "New",
                "جدید"
            ) + ": " + value.text("unread") else ""
            Text(
                meta,
                style = contentTextStyle(
                    meta,
                    LocalTextStyle.current
                ),
            )
            // The username is forced to the default font and left-to-right direction, and is
            // skipped when blank.
            if (value.text("otherUsername").isNotBlank()) {
                Text(
                    value.text("otherUsername"),
                    style = LocalTextStyle.current.copy(
                        fontFamily = FontFamily.Default,
                        textDirection = TextDirection.Ltr,
                    ),
                )
            }
            Text(
                value.text("preview"),
                maxLines = 2,
                style = contentTextStyle(
                    value.text("preview"),
                    LocalTextStyle.current
                ),
            )
        }
    }
}

/** One inbox row: a card that opens its conversation. */
@Composable
internal fun ConversationItem(value: JsonObject, vm: ChatViewModel) =
    Card(remember(vm, value) { SelectConversation(vm, value) }, Modifier.fillMaxWidth()) { ConversationRow(value).invoke(this) }
