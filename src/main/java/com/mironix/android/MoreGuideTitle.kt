/*
 * Shows a market guide's title as plain text, callable only inside a row scope.
 */
package com.mironix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MoreGuideTitle(guide: MarketGuide) {
    Text(guide.title)
}
