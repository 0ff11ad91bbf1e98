/*
 * Shows an update banner driven by two view models: `checks` reports whether a newer release
 * exists, and `updater` reports the download, verification and install phase, which picks the
 * title, the progress bar and the buttons. Installing goes through `installUpdate`. If the app may
 * already install packages, `launchInstaller` gets the file in a coroutine and starts the system
 * installer. Otherwise the permission screen opens, and `onUpdateResult` takes its result and goes
 * on to `launchInstaller` only if permission is now granted. Two flags, `preparingInstall` and
 * `waitingForPermission`, are shared by every install path, either as `MutableState` or through
 * setter lambdas. They block a second start and disable the buttons while either is set.
 */
package com.mironix.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders nothing, or one banner whose content follows the current phase. The two launchers are
 * registered on every composition, because Compose's activity-result API requires registration
 * before any `launch` call.
 */
@Composable
internal fun InAppUpdater(checks: AppUpdateViewModel, updater: DirectUpdateViewModel = viewModel()) {
    val available by checks.available.collectAsStateWithLifecycle()
    val feedRelease by checks.latestRelease.collectAsStateWithLifecycle()
    val update by updater.state.collectAsStateWithLifecycle()
    val banner = updateBannerState(update, feedRelease)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain `remember`, so this flag resets if the activity is recreated; the coroutine that sets
    // it back to false runs in the scope from `rememberCoroutineScope`, which is cancelled when
    // this composition leaves.
    val preparingState = remember { mutableStateOf(false) }
    var preparingInstall by preparingState
    // Saveable, so the buttons stay disabled across recreation while the permission screen is
    // open, until its result arrives and `onUpdateResult` clears the flag.
    val waitingState = rememberSaveable { mutableStateOf(false) }
    var waitingForPermission by waitingState
    // Any return from the system installer, whatever its result code, posts the same notice; with
    // `farsi` true, `localizedText` returns the Persian text.
    val installerResult = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        updater.installationNotice(localizedText(true, "Your update is still ready. Tap Install update to try again if installation wasn't completed.", "به‌روزرسانی آماده است. اگر نصب کامل نشد، دوباره نصب به‌روزرسانی را بزنید."))
    }
    // The callback object is built from the same state holders and launchers the buttons use, so a
    // permission result can continue into the installer.
    val permissionResult = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        UpdateResultCallback(context, updater, preparingState, scope, waitingState, installerResult, checks, true),
    )

    val idle = banner.phase == UpdatePhase.IDLE
    // Nothing is shown while restoring or when no update is available.
    if (banner.phase == UpdatePhase.RESTORING || (idle && available == null)) return
    // While idle the banner describes the release from `checks`; in every other phase it uses the
    // release carried by the banner state.
    val release = if (idle) available else banner.release
    val busy = banner.phase in listOf(UpdatePhase.CHECKING, UpdatePhase.DOWNLOADING, UpdatePhase.VERIFYING)
    val failure = banner.error
    // Only the presence of an error matters here: with `farsi` true the fixed Persian message is
    // chosen, not `failure` itself.
    val failureMessage = if (failure != null) {
        localizedText(true, failure, "به‌روزرسانی انجام نشد. اتصال و اجازه نصب را بررسی کنید و دوباره تلاش کنید.")
    } else null
    val title = when (banner.phase) {
        UpdatePhase.CHECKING -> localizedText(true, "Checking for an update…", "در حال بررسی نسخه جدید…")
        UpdatePhase.DOWNLOADING -> localizedText(
            true,
            "Downloading Mironix ${release?.versionName}",
            "در حال دانلود نسخه ${release?.versionName}",
        )
        UpdatePhase.VERIFYING -> localizedText(true, "Verifying update…", "در حال بررسی فایل…")
        UpdatePhase.READY -> localizedText(
            true,
            "Mironix ${release?.versionName} is ready to install",
            "نسخه ${release?.versionName} آماده نصب است",
        )
        UpdatePhase.FAILED -> localizedText(true, "Update couldn't be completed", "به‌روزرسانی کامل نشد")
        else -> localizedText(
            true,
            "Mironix ${release?.versionName} is available",
            "نسخه ${release?.versionName} در دسترس است",
        )
    }

    Surface(color = MaterialTheme.colorScheme.primaryContainer) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.42f).dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            Text(text = title, fontWeight = FontWeight.SemiBold)
            val total = release?.sizeBytes
            // A determinate bar needs a known size. For example, with 5,242,880 of 10,485,760
            // bytes received, progress is 0.5 and the text reads "50% · 5.0 MB / 10.0 MB".
            if (banner.phase == UpdatePhase.DOWNLOADING && total != null) {
                // `coerceIn` keeps the bar within 0 to 1 if more bytes arrive than the release
                // size states.
                val progress = (banner.received.toFloat() / total).coerceIn(0f, 1f)
                LinearProgressIndicator({ progress }, Modifier.fillMaxWidth().padding(top = 8.dp))
                Text(
                    "${(progress *100).toInt()}% · ${updateSize(banner.received)} / ${updateSize(total)}",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else if (busy || preparingInstall) {
                LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
            }
            if (banner.phase == UpdatePhase.READY) {
                Text(
                    localizedText(true, "Android will ask you to confirm installation.", "اندروید برای نصب از شما تأیید می‌خواهد."),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (failureMessage != null) {
                Text(failureMessage, style = MaterialTheme.typography.bodySmall)
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                if (busy) {
                    TextButton(onClick = CancelDownloadAction(updater)) { CancelDownloadButtonText(true)(this) }
                } else if (banner.phase == UpdatePhase.READY) {
                    // Both install buttons are disabled while a preparation or a permission
                    // request is in progress, matching the early return in `installUpdate`.
                    TextButton(onClick = InstallAction(context, permission = permissionResult, updater, preparingState, waitingState, scope, installer = installerResult, checks, true), enabled = !preparingInstall && !waitingForPermission) {
                        InstallButtonText(true)(this)
                    }
                    // Passes the current flag values as plain Booleans plus setters, so the guards
                    // in `installUpdate` see the values from the last recomposition.
                    TextButton(onClick = {
                        installUpdate(
                            context = context,
                            permissionLauncher = permissionResult,
                            updater = updater,
                            preparingInstall = preparingInstall,
                            waitingForPermission = waitingForPermission,
                            scope = scope,
                            installerResult = installerResult,
                            checks = checks,
                            farsi = true,
                            onPreparingChanged = { preparingInstall = it },
                            onWaitingChanged = { waitingForPermission = it },
                        )
                    }, enabled = !preparingInstall && !waitingForPermission) {
                        Text(localizedText(true, "Allow install", "مجاز کردن نصب"))
                    }
                } else if (banner.phase == UpdatePhase.FAILED) {
                    TextButton(onClick = DownloadAction(updater)) {
                        RetryUpdateButtonText(true)(this)
                    }
                    TextButton(onClick = DiscardAction(updater)) {
                        DismissButtonText(true)(this)
                    }
                } else {
                    TextButton(onClick = DownloadAction(updater), enabled = !preparingInstall && !waitingForPermission) {
                        DownloadUpdateButtonText(true)(this)
                    }
                    TextButton(
                        onClick = { checks.checkForUpdate(force = true) },
                    ) { Text(localizedText(true, "Check again", "بررسی دوباره")) }
                    TextButton(onClick = RemindLaterAction(checks), enabled = !preparingInstall && !waitingForPermission) {
                        LaterButtonText(true)(this)
                    }
                }
            }
        }
    }
}

/**
 * The permission screen's result: the buttons re-enable, and the installer opens only if the
 * permission is now granted.
 */
internal fun onUpdateResult(
    context: Context,
    updater: DirectUpdateViewModel,
    preparingInstall: MutableState<Boolean>,
    scope: CoroutineScope,
    waitingForPermission: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    checks: AppUpdateViewModel,
    fa: Boolean,
    result: ActivityResult,
) {
    // Cleared before anything else, so the buttons re-enable whether or not permission was
    // granted.
    waitingForPermission.value = false
    // Permission is checked again instead of trusting the result, since the settings screen is
    // where the user may have changed it.
    if (UpdateInstaller.allowed(context)) {
        launchInstaller(
            scope = scope,
            preparingInstall = preparingInstall.value,
            updater = updater,
            installerResult = launcher,
            context = context,
            checks = checks,
            farsi = fa,
        ) { preparingInstall.value = it }
    } else updater.installationNotice(
        localizedText(fa, "Allow Mironix to install updates in Android settings, then tap Install update again.", "در تنظیمات اندروید، نصب برنامه توسط فانزی را مجاز کنید و دوباره نصب را بزنید."),
    )
}

/** The install button: installUpdate with the banner's shared flags. */
internal fun install(
    context: Context,
    permission: ManagedActivityResultLauncher<Intent, ActivityResult>,
    updater: DirectUpdateViewModel,
    preparingInstall: MutableState<Boolean>,
    waitingForPermission: MutableState<Boolean>,
    scope: CoroutineScope,
    installer: ManagedActivityResultLauncher<Intent, ActivityResult>,
    checks: AppUpdateViewModel,
    fa: Boolean,
) = installUpdate(
    context = context,
    permissionLauncher = permission,
    updater = updater,
    preparingInstall = preparingInstall.value,
    waitingForPermission = waitingForPermission.value,
    scope = scope,
    installerResult = installer,
    checks = checks,
    farsi = fa,
    onPreparingChanged = { preparingInstall.value = it },
    onWaitingChanged = { waitingForPermission.value = it },
)

/**
 * Entry point for every install tap. It either starts the installer now or first opens the
 * permission screen, and each flag is set before its work begins so repeat taps are ignored.
 */
private fun installUpdate(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    updater: DirectUpdateViewModel,
    preparingInstall: Boolean,
    waitingForPermission: Boolean,
    scope: CoroutineScope,
    installerResult: ManagedActivityResultLauncher<Intent, ActivityResult>,
    checks: AppUpdateViewModel,
    farsi: Boolean,
    onPreparingChanged: (Boolean) -> Unit,
    onWaitingChanged: (Boolean) -> Unit,
) {
    // Returns while either flag is set, which stops a second tap from opening the installer or the
    // settings screen twice.
    if (preparingInstall || waitingForPermission) return
    if (UpdateInstaller.allowed(context)) {
        launchInstaller(
            scope = scope,
            preparingInstall = preparingInstall,
            updater = updater,
            installerResult = installerResult,
            context = context,
            checks = checks,
            farsi = farsi,
            onPreparingChanged = onPreparingChanged,
        )
    } else {
        // Set before launching so the buttons disable while the settings screen is open;
        // `onUpdateResult` clears it when the result comes back.
        onWaitingChanged(true)
        try {
            permissionLauncher.launch(UpdateInstaller.permissionIntent(context))
        } catch (e: ActivityNotFoundException) {
            // The screen never opened, so no result will arrive to clear the flag; it is reset
            // here, otherwise the buttons would stay disabled.
            onWaitingChanged(false)
            updater.installationNotice(
                localizedText(
                    farsi,
                    "Open Android settings and allow Mironix to install updates, then try again.",
                    "در تنظیمات اندروید، نصب برنامه توسط فانزی را مجاز کنید.",
                ),
            )
        } catch (e: SecurityException) {
            // Same reset as above for the case where Android refuses to launch the permission
            // screen.
            onWaitingChanged(false)
            updater.installationNotice(
                localizedText(farsi, "Android has restricted app installations on this device.", "نصب برنامه در این دستگاه محدود شده است."),
            )
        }
    }
}

/**
 * Gets the downloaded file off the UI thread and hands it to the system installer, with
 * `preparingInstall` raised for the whole time.
 */
private fun launchInstaller(
    scope: CoroutineScope,
    preparingInstall: Boolean,
    updater: DirectUpdateViewModel,
    installerResult: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    checks: AppUpdateViewModel,
    farsi: Boolean,
    onPreparingChanged: (Boolean) -> Unit,
) {
    // Guards against a second preparation started from the permission-result path while one is
    // already running.
    if (preparingInstall) return
    onPreparingChanged(true)
    scope.launch {
        try {
            // The lambda lets `updater` read the newest release from `checks` when it needs it; a
            // null file launches nothing and posts no notice here.
            val file = updater.fileForInstall { checks.latestRelease.value }
            if (file != null) installerResult.launch(UpdateInstaller.installIntent(context, file))
        } catch (e: ActivityNotFoundException) {
            updater.installationNotice(
                localizedText(farsi, "Android's installer isn't available. You can try again later.", "نصب‌کننده اندروید در دسترس نیست. بعداً دوباره تلاش کنید."),
            )
        } catch (e: SecurityException) {
            updater.installationNotice(
                localizedText(farsi, "Android couldn't open the update. Check the install permission and try again.", "اندروید نتوانست فایل را باز کند. اجازه نصب را بررسی کنید."),
            )
        } finally {
            // Runs on success, on the caught failures and on cancellation, so the install buttons
            // always re-enable.
            onPreparingChanged(false)
        }
    }
}

/**
 * Divides by 1,048,576 (2^20) and keeps one decimal, so 15,728,640 bytes gives "15.0 MB"; the
 * decimal separator follows the default locale.
 */
private fun updateSize(bytes: Long): String = String.format(Locale.getDefault(), "%.1f MB", bytes / 1_048_576.0)

/**
 * Returns `persian` when `farsi` is true; every call in `InAppUpdater` passes true.
 */
internal fun localizedText(farsi: Boolean, english: String, persian: String): String = if (farsi) persian else english
