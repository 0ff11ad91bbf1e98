/*
 * Reads the app's background-execution and battery status from Android system services and shows
 * it in a collapsible Compose panel with shortcuts to settings screens. backgroundDeliveryState
 * takes a snapshot of three flags, and BackgroundDeliverySettings keeps that snapshot in state and
 * rebuilds it on each ON_RESUME, so changes made in a settings screen appear when the user comes
 * back. The panel's buttons start the Intents built by backgroundBatterySettings and
 * samsungSleepingSettings, and each launch is wrapped in runCatching so a screen that can't be
 * opened is ignored. The second button appears only when the manufacturer check matches and falls
 * back to the app details Intent.
 */
package com.mironix.android

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Each flag is turned into a plain Boolean with ?. and == true, so a null system service counts as
 * false. isBackgroundRestricted only exists from API 28 (P), and the && short-circuits so older
 * devices report restricted = false without calling it. unrestricted is true when the package is
 * on the battery-optimization exemption list.
 */
fun backgroundDeliveryState(context: Context): BackgroundDeliveryState {
    return BackgroundDeliveryState(
        restricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            context.getSystemService(ActivityManager::class.java)?.isBackgroundRestricted == true,
        unrestricted = context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName) == true,
        powerSave = context.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
    )
}

/**
 * Builds an Intent for the system app-details screen of this package through a package: URI.
 * FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
 */
fun backgroundBatterySettings(context: Context): Intent {
    return Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + context.packageName)
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}

/**
 * setPackage limits the Intent to that one package, so on devices without it startActivity throws
 * ActivityNotFoundException, which the caller catches.
 */
fun samsungSleepingSettings(): Intent {
    return Intent("com.samsung.android.sm.ACTION_OPEN_CHECKABLE_LISTACTIVITY")
        .setPackage("com.samsung.android.lool")
        .putExtra("activity_type", 2)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}

@Composable
fun BackgroundDeliverySettings() {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // remember computes the first snapshot once per composition. Later updates come only from the
    // ON_RESUME observer below.
    val deliveryState = remember { mutableStateOf(backgroundDeliveryState(context)) }
    // The panel starts expanded when the app is already restricted. Otherwise it stays collapsed
    // until the user taps the toggle.
    val showSettingsHelp = remember { mutableStateOf(deliveryState.value.restricted) }
    // Keyed on lifecycle, so the observer is registered again if the owner changes. onDispose
    // removes it so a disposed composable is not kept alive.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                deliveryState.value = backgroundDeliveryState(context)
                // Resuming only ever expands the panel and never collapses it, so a panel the user
                // opened stays open after the restriction clears.
                if (deliveryState.value.restricted) {
                    showSettingsHelp.value = true
                }
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        TextButton(
            onClick = { showSettingsHelp.value = !showSettingsHelp.value }
        ) {
            Text(tr("Background delivery settings", "تنظیمات اعلان پس‌زمینه"))
        }
        if (showSettingsHelp.value) {
            // heightIn caps the panel at 220dp, and verticalScroll lets longer text scroll inside
            // it. The scroll state lives inside the if, so it resets each time the panel is hidden
            // and shown again.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 220.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The order decides precedence. If restricted and unrestricted are both true, the
                // restricted message is shown, and the battery-optimization text appears only when
                // both are false.
                val status = when {
                    deliveryState.value.restricted -> tr(
                        "Android is restricting background activity for this app.",
                        "اندروید فعالیت پس‌زمینه این برنامه را محدود کرده است."
                    )
                    deliveryState.value.unrestricted -> tr(
                        "This app is exempt from standard Android battery optimization.",
                        "این برنامه از بهینه‌سازی معمول باتری اندروید مستثناست."
                    )
                    else -> tr(
                        "Android battery optimization is enabled. Message alerts use push delivery while the app is closed.",
                        "بهینه‌سازی باتری اندروید فعال است. دریافت اعلان هنگام بسته بودن برنامه با سرویس پوش انجام می‌شود."
                    )
                }
                Text(status, style = MaterialTheme.typography.bodySmall)
                // The power-save note is shown on top of whichever status message was chosen
                // above.
                if (deliveryState.value.powerSave) {
                    Text(
                        tr(
                            "Battery Saver is on and can delay background work.",
                            "حالت ذخیره باتری روشن است و ممکن است کارهای پس‌زمینه را به تأخیر بیندازد."
                        ),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Text(
                    tr(
                        "If alerts arrive late, open app settings → Battery and allow background activity or choose Unrestricted / Don't optimize. On Samsung, add this app to Never sleeping apps (Unmonitored apps on older Galaxy phones) and remove it from Sleeping / Deep sleeping apps.",
                        "اگر اعلان دیر می‌رسد، تنظیمات برنامه ← باتری را باز کنید و فعالیت پس‌زمینه را مجاز یا «بدون محدودیت / بهینه نشود» را انتخاب کنید. در سامسونگ، برنامه را از فهرست خواب و خواب عمیق خارج و به «برنامه‌هایی که هرگز به خواب نمی‌روند» یا «برنامه‌های بدون نظارت» در گوشی‌های قدیمی اضافه کنید."
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    tr(
                        "Allow message notifications in Android settings. After Force stop, reopen the app once; Android blocks alerts until then.",
                        "اعلان پیام را در تنظیمات اندروید مجاز کنید. پس از توقف اجباری، یک بار برنامه را باز کنید؛ اندروید تا آن زمان اعلان را مسدود می‌کند."
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
                // runCatching swallows a failed launch such as ActivityNotFoundException, so the
                // button then does nothing.
                OutlinedButton(
                    onClick = { runCatching { context.startActivity(backgroundBatterySettings(context)) } }
                ) {
                    Text(tr("Open app battery settings", "بازکردن تنظیمات باتری برنامه"))
                }
                // The comparison ignores case, so both "samsung" and "Samsung" manufacturer
                // strings show the button.
                if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) {
                    OutlinedButton(
                        onClick = {
                            val opened = runCatching {
                                // isSuccess is false only if startActivity threw. If the fallback
                                // launch also fails, that failure is swallowed too.
                                context.startActivity(samsungSleepingSettings())
                            }.isSuccess
                            // Fall back to the app details screen when the Samsung screen can't be opened.
                            if (!opened) {
                                runCatching {
                                    context.startActivity(backgroundBatterySettings(context))
                                }
                            }
                        }
                    ) {
                        Text(tr("Samsung sleeping apps", "برنامه‌های خواب سامسونگ"))
                    }
                }
            }
        }
    }
}
