package com.mironix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class DownloadUpdateButtonText(
    private val fa: Boolean,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(
        rowScope: RowScope,
    ) {
        Text(tr(fa, "Download update", "دانلود به\u200cروزرسانی"))
    }
}
