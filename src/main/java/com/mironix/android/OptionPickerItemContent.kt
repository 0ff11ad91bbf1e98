/*
 * Renders one row of a single-choice option list inside a lazy list. The row is marked selected
 * when its option's key equals value. Tapping anywhere on the row runs an OptionPickerSelect built
 * from onChange, the option and showState.
 */
package com.mironix.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class OptionPickerItemContent(
    private val items: List<MarketOption>,
    private val onChange: (String) -> Unit,
    private val showState: MutableState<Boolean>,
    private val value: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items' bounds, or this lookup throws.
        val option = items[index]
        // The click handler is remembered, keyed on onChange and option, so recompositions reuse
        // the same handler until either of those changes.
        Row(Modifier.fillMaxWidth().clickable(onClick = remember(onChange, option) { OptionPickerSelect(onChange, option, showState) }).padding(vertical = 14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // A null onClick leaves click handling to the row, so the radio button and the label
            // respond as one target.
            RadioButton(selected = option.key == value, onClick = null)
            Text(option.label, Modifier.padding(start = 8.dp))
        }
    }
}
