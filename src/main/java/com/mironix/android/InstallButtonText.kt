/*
 * Draws one Text label, which localizedText picks using fa and two fixed strings.
 */
package com.mironix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class InstallButtonText(
    private val fa: Boolean,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Text(localizedText(fa, "Install update", "نصب به\u200cروزرسانی"))
    }
}
