/*
 * Bundles everything install needs so the whole install flow can be passed around as one
 * zero-argument callback. Each invoke forwards the same captured context, both launchers, the
 * shared flags, the coroutine scope, both view models and the language flag.
 */
package com.mironix.android

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * It holds two launchers, permission and installer. The two MutableState flags are shared with
 * whoever built this object, so any change install makes to them is seen there too.
 */
internal class InstallAction(
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val updater: DirectUpdateViewModel,
    private val preparingInstall: MutableState<Boolean>,
    private val waitingForPermission: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val installer: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val checks: AppUpdateViewModel,
    private val fa: Boolean,
) : () -> Unit {
    override fun invoke() {
        install(
            context = context,
            permission = permission,
            updater = updater,
            preparingInstall = preparingInstall,
            waitingForPermission = waitingForPermission,
            scope = scope,
            installer = installer,
            checks = checks,
            fa = fa,
        )
    }
}
