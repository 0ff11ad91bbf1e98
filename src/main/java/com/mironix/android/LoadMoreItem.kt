/*
 * Renders the conversation list's load-more button. It calls loadMoreConversations through a
 * reference remembered per view model and is disabled while the view model is busy.
 */
package com.mironix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class LoadMoreItem(
    private val vm: ChatViewModel,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
    ) {
        TextButton(
            remember(vm) { LoadMoreConversationsRef(vm) },
            enabled = !vm.busy,
        ) {
            Text(tr("Load more", "بیشتر"))
        }
    }
}
