package com.mironix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class InstallButtonText(
    private val fa: Boolean,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(
        rowScope: RowScope,
    ) {
        Text(tr(fa, "Install update", "نصب به\u200cروزرسانی"))
    }
}
