package com.mironix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shaped as Material3 Button content; fa and both labels go to tr.
 */
private class RetryUpdateButtonText(
    private val fa: Boolean,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(
        rowScope: RowScope,
    ) {
        Text(tr(fa, "Retry update", "تلاش دوباره"))
    }
}
