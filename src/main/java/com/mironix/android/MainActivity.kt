/*
 * Hosts the marketplace Compose UI and, while the activity is resumed, asks the visit tracker once
 * a minute to record a visit if one is due. A message link from a notification intent is held in
 * Compose state, passed to MarketplaceApp, and cleared when the app calls back; onNewIntent
 * replaces it.
 */
package com.mironix.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private var incoming: String? by mutableStateOf(null)
override fun onCreate(savedInstanceState: Bundle?) {
super.onCreate(savedInstanceState)
enableEdgeToEdge(
statusBarStyle = SystemBarStyle.light(0, 0),
navigationBarStyle = SystemBarStyle.light(0xFFEFF3ED.toInt(), 0xFF18392E.toInt())
)
val api = MarketplaceApi()
val visitTracker = AppVisitTracker(applicationContext, api)
lifecycleScope.launch {
// The loop is cancelled when the activity leaves RESUMED and relaunched on each resume, so
// recordIfDue runs at once and then every 60 s.
lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
while (isActive) {
visitTracker.recordIfDue()
delay(60_000)
}
}
}
// Read only on a fresh start, so a recreated activity does not reopen the same link.
incoming = if (savedInstanceState == null) notificationLink(intent) else null
setContent {
MaterialTheme(
colorScheme = lightColorScheme(
primary = Color(0xFF176B52),
onPrimary = Color.White,
primaryContainer = Color(0xFFD7EEDF),
onPrimaryContainer = Color(0xFF0B2E22),
secondary = Color(0xFF285D76),
secondaryContainer = Color(0xFFD9EAF2),
onSecondaryContainer = Color(0xFF163849),
background = Color(0xFFF7F8F5),
surface = Color.White,
surfaceVariant = Color(0xFFE6EBE4),
surfaceContainer = Color(0xFFEFF3ED),
surfaceContainerHighest = Color(0xFFE2E8DE),
surfaceContainerLow = Color(0xFFF1F5EF)
)
) {
MarketplaceApp(incoming) { incoming = null }
}
}
}

/**
 * A data URI is returned unchecked; only the extra is validated. For example, an extra of 36
 * lowercase hex digits or hyphens becomes HOME + "messages?conversation=<id>", while uppercase or
 * any other length gives null.
 */
private fun notificationLink(value: Intent?): String? = value?.dataString ?: value?.getStringExtra("conversationId")
    ?.takeIf { it.matches(Regex("[a-f0-9-]{36}")) }
    ?.let { "${NavigationPolicy.HOME}messages?conversation=$it" }

override fun onNewIntent(intent: Intent) {
super.onNewIntent(intent)
setIntent(intent)
// Overwrites any pending link, clearing it when the new intent carries none.
incoming = notificationLink(intent)
}
}
