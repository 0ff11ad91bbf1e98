package com.mironix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button content label; fa and both label strings go to localizedText.
 */
private class DiscardButtonText(
    private val fa: Boolean,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Text(localizedText(fa, "Discard", "حذف فایل"))
    }
}
