/*
 * Holds a photo's zoom scale and pan offset, which default to no change.
 */
package com.mironix.android

import androidx.compose.ui.geometry.Offset

data class PhotoTransform(
    val scale: Float = 1f,
    val offset: Offset = Offset.Zero
)
