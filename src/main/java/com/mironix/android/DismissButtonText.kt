package com.mironix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button content label; fa and both strings are passed to tr.
 */
private class DismissButtonText(
    private val fa: Boolean,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(
        rowScope: RowScope,
    ) {
        Text(tr(fa, "Dismiss", "بستن"))
    }
}
