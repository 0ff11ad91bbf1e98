/*
 * Adapts onUpdateResult to the (ActivityResult) -> Unit shape of an activity result callback.
 * Every argument except the result is captured when the object is built.
 */
package com.mironix.android

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class UpdateResultCallback(
    private val context: Context,
    private val updater: DirectUpdateViewModel,
    private val preparingInstall: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val waitingForPermission: MutableState<Boolean>,
    private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val checks: AppUpdateViewModel,
    private val fa: Boolean,
) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        // The arguments are positional, so their order must match onUpdateResult's parameter list,
        // and the incoming result goes last.
        onUpdateResult(context, updater, preparingInstall, scope, waitingForPermission, launcher, checks, fa, result)
    }
}
