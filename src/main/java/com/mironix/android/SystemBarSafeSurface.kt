/*
 * Fills the screen with a colored surface and pads its content by the safe-drawing insets. When it
 * is hosted in a dialog window, it also stretches that window to full size, sets resize soft-input
 * mode and colors the system bars through applyDialogSystemBars. When the effect is disposed or
 * its keys change, it restores the bar colors and appearance that were there before. Outside a
 * dialog, only the inset padding applies.
 */
package com.mironix.android

import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

@Composable
fun SystemBarSafeSurface(
    color: Color = MaterialTheme.colorScheme.background,
    darkSurface: Boolean = false,
    content: @Composable () -> Unit
) {
    val view = LocalView.current
    // Non-null only when the view's parent implements DialogWindowProvider; otherwise every window
    // change below is skipped.
    val dialogWindow = (view.parent as? DialogWindowProvider)?.window
    // A key change first runs the old onDispose, which restores the saved values, then applies the
    // new color and darkSurface.
    DisposableEffect(dialogWindow, darkSurface, color) {
        val controller = dialogWindow?.let { window ->
            WindowCompat.getInsetsController(window, view)
        }
        val previousLightStatus = controller?.isAppearanceLightStatusBars
        val previousLightNavigation = controller?.isAppearanceLightNavigationBars
        val previousNavigationColor = dialogWindow?.navigationBarColor
        val previousStatusColor = dialogWindow?.statusBarColor
        dialogWindow?.apply {
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
            @Suppress("DEPRECATION")
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            applyDialogSystemBars(this, view, color.toArgb(), darkSurface)
        }
        onDispose {
            previousLightStatus?.let { controller?.setAppearanceLightStatusBars(it) }
            previousLightNavigation?.let { controller?.setAppearanceLightNavigationBars(it) }
            previousNavigationColor?.let { dialogWindow?.navigationBarColor = it }
            previousStatusColor?.let { dialogWindow?.statusBarColor = it }
        }
    }
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = color
    ) {
        val safeInsets = WindowInsets.safeDrawing.asPaddingValues()
        // In a dialog, the insets are applied as padding and then consumed, so inset-aware content
        // inside does not pad a second time.
        val safeDrawingModifier = if (dialogWindow != null) {
            Modifier.padding(safeInsets).consumeWindowInsets(safeInsets)
        } else {
            Modifier.windowInsetsPadding(WindowInsets.safeDrawing)
        }
        // propagateMinConstraints passes the padded size down as a minimum, so a single child
        // fills the whole safe area.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(safeDrawingModifier),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = true
        ) {
            content()
        }
    }
}

fun applyDialogSystemBars(window: Window, view: View, color: Int, darkSurface: Boolean) {
    val controller = WindowCompat.getInsetsController(window, view)
    // Light appearance draws dark bar icons, so darkSurface=true sets both flags false to get
    // light icons.
    controller.isAppearanceLightStatusBars = !darkSurface
    controller.isAppearanceLightNavigationBars = !darkSurface
    window.statusBarColor = color
    window.navigationBarColor = color
}
