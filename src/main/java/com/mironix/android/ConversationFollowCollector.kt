/*
 * Handles pairs of a change flag and a scroll-in-progress flag from the message list. It updates
 * whether the view follows new messages, and marks the newest message read once the list rests on
 * its final row.
 */
package com.mironix.android

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationFollowCollector(
    private val vm: ChatViewModel,
    private val list: LazyListState,
    private val follow: MutableState<Boolean>,
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val changed = value.component1()
        val scrollInProgress = value.component2()
        if (changed) {
            follow.value = !scrollInProgress
        }
        // Counts the earlier-messages and loading rows as well as the messages, so 20 messages
        // with both rows gives 22 and the last row checked is index 21.
        val itemCount = vm.messages.size +
                (if (vm.earlier) 1 else 0) +
                (if (vm.loading) 1 else 0)
        // Marks the newest message read once the list rests on its last item.
        if (!scrollInProgress && list.layoutInfo.totalItemsCount == itemCount) {
            val lastVisible = list.layoutInfo.visibleItemsInfo.lastOrNull()
            if (lastVisible != null && lastVisible.index == itemCount - 1) {
                val last = vm.messages.lastOrNull()
                if (last != null) {
                    // A missing or non-numeric sequence skips the read call.
                    val sequenceNumber = last.text("sequence").toLongOrNull()
                    if (sequenceNumber != null) {
                        vm.read(sequenceNumber)
                    }
                }
            }
        }
    }
}
