/*
 * Draws a single Text label, which localizedText picks using fa and two fixed strings.
 */
package com.mironix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DownloadUpdateButtonText(
    private val fa: Boolean,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Text(localizedText(fa, "Download update", "دانلود به\u200cروزرسانی"))
    }
}
