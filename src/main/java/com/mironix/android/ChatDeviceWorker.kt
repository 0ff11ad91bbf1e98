/*
 * Background worker that registers this device's chat push token with the backend through
 * synchronizeChatDevice, adapting Firebase Messaging to ChatPushRegistration. It reads the chat
 * token when it starts and writes error state only if that token is still stored, so a sign-in or
 * sign-out during the run is not overwritten. Missing Play services and most failures lead to a
 * retry, while 400 and 401 responses end the work as success.
 */
package com.mironix.android

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException
import kotlinx.coroutines.tasks.await

class ChatDeviceWorker(
    context: Context,
    parameters: WorkerParameters
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val store = MarketplaceStore(applicationContext)
        // Snapshot used to detect a token change before any state is written.
        val session = store.read("chat-token")
        return try {
            if (GoogleApiAvailabilityLight.getInstance()
                    .isGooglePlayServicesAvailable(applicationContext) != ConnectionResult.SUCCESS
            ) {
                // Only record the error while the same chat token is still stored.
                if (store.read("chat-token") == session) {
                    store.write("chat-device-error", "google_services")
                }
                // Retrying instead of failing lets the work run again once Play services become
                // available.
                return Result.retry()
            }
            val firebase = FirebaseMessaging.getInstance()
            synchronizeChatDevice(
                store = store,
                notificationsAllowed = {
                    ChatNotifications.canReceive(applicationContext)
                },
                backend = MarketplaceApi(),
                push = object : ChatPushRegistration {
                    override var autoInitEnabled: Boolean
                        get() = firebase.isAutoInitEnabled
                        set(value) {
                            firebase.isAutoInitEnabled = value
                        }

                    // await suspends until the Firebase task finishes; if the task fails, the
                    // exception goes to the generic catch below.
                    override suspend fun token(): String = firebase.token.await()

                    override suspend fun deleteToken() {
                        firebase.deleteToken().await()
                    }
                }
            )
            // Checked after sync so unread polling starts only while notifications are permitted.
            if (ChatNotifications.canReceive(applicationContext)) {
                ChatUnreadWorker.schedule(applicationContext)
            }
            Result.success()
        } catch (cause: CancellationException) {
            // Rethrown so cancellation by WorkManager is not recorded as a device error.
            throw cause
        } catch (cause: Exception) {
            // State is only touched if the chat token has not changed since the worker started.
            if (store.read("chat-token") == session) {
                // Clears the stored device session.
                store.write("chat-device-session", null)
                store.write(
                    "chat-device-error",
                    if (cause is MarketplaceFailure && cause.status == 401) {
                        "signed_out"
                    } else {
                        "retrying"
                    }
                )
            }
            // A 400 or 401 is treated as final, and returning success stops further retries.
            if (cause is MarketplaceFailure &&
                (cause.status == 401 || cause.status == 400)
            ) {
                Result.success()
            } else {
                Result.retry()
            }
        }
    }
}
