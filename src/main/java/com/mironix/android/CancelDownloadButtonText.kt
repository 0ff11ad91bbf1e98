package com.mironix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button content label; fa and both strings are handed to localizedText unchanged.
 */
internal class CancelDownloadButtonText(
    private val fa: Boolean,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Text(localizedText(fa, "Cancel download", "لغو دانلود"))
    }
}
