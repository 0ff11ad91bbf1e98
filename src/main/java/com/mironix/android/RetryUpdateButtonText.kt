package com.mironix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shaped as Material3 Button content; fa and both labels go to localizedText.
 */
internal class RetryUpdateButtonText(
    private val fa: Boolean,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Text(localizedText(fa, "Retry update", "تلاش دوباره"))
    }
}
