package com.mironix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button label; fa and the two strings are passed to localizedText.
 */
internal class LaterButtonText(
    private val fa: Boolean,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Text(localizedText(fa, "Later", "بعداً"))
    }
}
