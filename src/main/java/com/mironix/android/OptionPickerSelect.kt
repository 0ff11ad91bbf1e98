/*
 * Handles a tap on an option: it reports the option's key through onChange first, then hides the
 * picker by setting the shared show state to false.
 */
package com.mironix.android

import androidx.compose.runtime.MutableState

internal class OptionPickerSelect(
    private val onChange: (String) -> Unit,
    private val option: MarketOption,
    private val showState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onChange(option.key)
        showState.value = false
    }
}
