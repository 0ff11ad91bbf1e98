/*
 * Renders the earlier-messages button in the message list. It calls loadEarlier through a
 * reference remembered per view model and is disabled while the view model is busy.
 */
package com.mironix.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class LoadEarlierItem(
    private val vm: ChatViewModel,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
    ) {
        TextButton(
            remember(vm) { LoadEarlierRef(vm) },
            enabled = !vm.busy,
        ) {
            Text(tr("Earlier messages", "پیام‌های قبلی"))
        }
    }
}
