/*
 * Turns a notification connection status string into a user-facing message, and draws a card where
 * the user can switch background message notifications on or off. The composable keeps opt-in,
 * status and badge flags in Compose state. It seeds them from ChatNotifications and re-reads them
 * in a loop while the screen is resumed, so changes made in system settings appear without any
 * other trigger. Turning notifications on always goes through a consent dialog. On confirm, the
 * dialog either requests the Android 13+ notification permission or opens system notification
 * settings. The permission callback then re-registers and refreshes the status. A separate help
 * dialog links to the app's system details page.
 */
package com.mironix.android

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Any status outside the six listed keys, including an empty or unknown string, falls through to
 * the connecting message, so a new status value shows that text instead of failing.
 */
fun notificationStatusText(status: String): String = when (status) {
    "registered" -> tr("This phone is registered for message notifications.", "این گوشی برای دریافت اعلان پیام ثبت شده است.")
    "restricted" -> tr("Android is restricting background activity for this app. Check its battery settings.", "اندروید فعالیت پس‌زمینه این برنامه را محدود کرده است. تنظیمات باتری را بررسی کنید.")
    "signed_out" -> tr("Sign in again to reconnect message notifications.", "برای اتصال دوباره اعلان پیام، وارد حساب شوید.")
    "blocked" -> tr("Android is blocking message alerts. Enable the Messages category in notification settings.", "اندروید اعلان پیام را مسدود کرده است. دسته «پیام‌ها» را در تنظیمات اعلان فعال کنید.")
    "off" -> tr("Message notifications are off on this phone.", "اعلان پیام‌ها در این گوشی خاموش است.")
    "google_services" -> tr("Enable or update Google Play services to receive push notifications.", "برای دریافت اعلان، خدمات گوگل پلی را فعال یا به‌روز کنید.")
    else -> tr("Connecting this phone. Failed connections retry automatically.", "در حال اتصال گوشی. در صورت خطا، تلاش دوباره خودکار انجام می‌شود.")
}

@Composable
fun MessageNotificationControls(vm: ChatViewModel) {
    val context = LocalContext.current
    // Read on every recomposition rather than held in state. It picks the status text and,
    // together with optedIn, decides whether the toggle button is enabled.
    val configured = ChatNotifications.configured(context)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val userId = vm.user?.text("id")
    // Keyed on userId, so a change of user rebuilds the opt-in flag from a fresh read. The status
    // and dialog flags below are not keyed and carry over until the polling loop or a click
    // overwrites them.
    var optedIn by remember(userId) { mutableStateOf(ChatNotifications.enabled(context)) }
    var status by remember { mutableStateOf(ChatNotifications.connectionStatus(context)) }
    // Starts as true so the badge warning stays hidden until the first poll has inspected the
    // channel.
    var badgesVisible by remember { mutableStateOf(true) }
    var askConsent by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }

    // Refresh notification state every two seconds while the screen is resumed.
    LaunchedEffect(lifecycle, userId) {
        // repeatOnLifecycle cancels this block when the lifecycle drops below RESUMED and starts
        // it again on resume. The loop therefore stops in the background and re-reads at once on
        // return, for example after the user comes back from the settings screen.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (isActive) {
                optedIn = ChatNotifications.enabled(context)
                status = ChatNotifications.connectionStatus(context)
                val channel = context.getSystemService(NotificationManager::class.java)
                    ?.getNotificationChannel(ChatNotifications.CHANNEL)
                // A null manager or a channel that does not exist yet counts as badges visible.
                // The badge warning therefore appears only when the channel exists and has badges
                // switched off.
                badgesVisible = channel == null || channel.canShowBadge()
                delay(2_000)
            }
        }
    }

    // The granted flag is ignored: register is called with true whether the permission was granted
    // or denied. The status is then refreshed at once instead of waiting up to two seconds for the
    // next poll.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        ChatNotifications.register(context, true)
        status = ChatNotifications.connectionStatus(context)
    }

    if (askConsent) {
        AlertDialog(
            onDismissRequest = { askConsent = false },
            confirmButton = { TextButton(onClick = {
                askConsent = false
                optedIn = true
                ChatNotifications.setEnabled(context, true)
                when {
                    // The first matching branch wins. On Android 13 and later without the
                    // permission, the runtime request is launched. Otherwise, if systemAllowed
                    // returns false, the settings screen opens. If neither applies, nothing more
                    // happens. optedIn and setEnabled(true) are both set before this choice, so a
                    // denied request does not undo them.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED ->
                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    !ChatNotifications.systemAllowed(context) ->
                        context.startActivity(ChatNotifications.settingsIntent(context))
                }
            }) { Text(tr("Enable", "فعال کردن")) } },
            dismissButton = { TextButton(onClick = { askConsent = false }) { Text(tr("Cancel", "انصراف")) } },
            title = { Text(tr("Enable message notifications?", "اعلان پیام‌ها فعال شود؟")) },
            text = { Text(tr("Mironix will identify this phone installation to deliver private background alerts for message events from people you can already chat with in the seller or buyer chat lists. Sign-out or turning this off deregisters the phone. Existing accounts do not receive background message alerts until they explicitly enable this on their own device.", "فانزی این دستگاه نصب‌شده را شناسایی می‌کند تا برای فهرست چت فروشنده یا خریدار، اعلان‌های خصوصی پس‌زمینه ارسال کند. با خروج از حساب یا خاموش کردن، ثبت این گوشی حذف می‌شود. تا هر حساب به‌صورت مستقل در دستگاه خود این قابلیت را فعال نکند، اعلان پیام پس‌زمینه دریافت نمی‌کند.")) },
        )
    }

    if (showHelp) {
        // The dismiss button opens the app details page through a package: URI and leaves the
        // dialog showing, so the user can return to it. Only Done or an outside dismiss closes it.
        AlertDialog(
            onDismissRequest = { showHelp = false },
            confirmButton = { TextButton(onClick = { showHelp = false }) { Text(tr("Done", "متوجه شدم")) } },
            dismissButton = { TextButton(onClick = {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
                )
            }) { Text(tr("App settings", "تنظیمات برنامه")) } },
            title = { Text(tr("If you miss notifications", "اگر اعلان دریافت نمی‌کنید")) },
            text = { Text(tr("Allow Notifications, enable its Messages category, and allow background activity. Batch-limiting, denylist, battery-saving, hibernation, and restrict-background controls can delay every message notification sent by the app. If a test message arrives but repeated near-identical messages do not, this is Android's collapse-to-latest behavior.", "اجازه نمایش اعلان، فعال بودن دسته «پیام‌ها» و اجازه فعالیت پس‌زمینه را بررسی کنید. محدودسازی دسته‌ای، فهرست بستن، بهینه‌سازی باتری، خواب خودکار و محدودسازی داده پس‌زمینه می‌توانند تمام اعلان‌های پیام را به تأخیر بیندازند. اگر پیام آزمایشی می‌رسد اما پیام‌های تکراری همزمان نمی‌رسند، این رفتار آخرین اعلان در اندروید است.")) },
        )
    }

    OutlinedCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // When not configured, the fallback sentence replaces the status text whatever the
            // polled status is.
            Text(
                text = if (configured) notificationStatusText(status) else tr("Background alerts are not enabled yet. Messages update while you use Mironix.", "اعلان‌های پس‌زمینه هنوز فعال نیست. پیام‌ها هنگام استفاده از فانزی به‌روز می‌شوند."),
                style = MaterialTheme.typography.bodySmall,
            )
            // The badge hint is shown only to opted-in users, since badge settings do not matter
            // to someone who has turned notifications off.
            if (optedIn && !badgesVisible) {
                Text(
                    tr("App icon badges are disabled for Messages. Enable them in notification settings.", "نشان نماد برای پیام‌ها خاموش است. آن را در تنظیمات اعلان فعال کنید."),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Turning off acts at once with no dialog. Turning on only raises the consent dialog,
            // and nothing is stored until the user confirms there. The button stays enabled when
            // the app is not configured but the user is opted in, so switching off remains
            // possible.
            TextButton(onClick = {
                if (optedIn) {
                    optedIn = false
                    ChatNotifications.setEnabled(context, false)
                } else askConsent = true
            }, enabled = configured || optedIn) {
                Text(
                    if (optedIn) tr("Turn off message notifications", "خاموش کردن اعلان پیام‌ها")
                    else tr("Enable message notifications", "فعال کردن اعلان پیام‌ها"),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // Opens the same intent the consent dialog uses when systemAllowed is false, and
                // it is shown whatever the opt-in state is.
                TextButton(onClick = { context.startActivity(ChatNotifications.settingsIntent(context)) }) {
                    Text(tr("Notification settings", "تنظیمات اعلان"))
                }
                // Shown only for opted-in users whose status is anything other than "registered".
                // The click does not refresh the status, so the button can remain visible for up
                // to one poll interval after a successful retry.
                if (optedIn && status != "registered") TextButton(onClick = {
                    ChatNotifications.register(context, true)
                }) { Text(tr("Retry connection", "تلاش دوباره اتصال")) }
                TextButton(onClick = { showHelp = true }) { Text(tr("I miss notifications", "اعلان دریافت نمی‌کنم")) }
            }
            BackgroundDeliverySettings()
        }
    }
}
