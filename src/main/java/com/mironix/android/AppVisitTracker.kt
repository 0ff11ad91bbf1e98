/*
 * Reports an app visit to the marketplace API at most once a day per app version. It keeps the
 * visitor id, visit count and last acknowledgement in private shared preferences. recordIfDue runs
 * under a mutex shared by all instances and honours a per-instance 30-second backoff. It then
 * posts a JSON visit and stores an acknowledgement only for counted, location-excluded or crawler
 * responses.
 */
package com.mironix.android

import android.content.Context
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class AppVisitTracker(
    context: Context,
    private val api: MarketplaceApi,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val preferences = context.applicationContext.getSharedPreferences("visitor-analytics", Context.MODE_PRIVATE)
    /**
     * A smallest width of 600dp or more counts as a tablet, which is sent as mobile=false with
     * form factor Tablet.
     */
    private val tablet = context.resources.configuration.smallestScreenWidthDp >= 600
    /**
     * Held only in memory, so a new tracker instance starts with no backoff.
     */
    private var nextAttemptAt = 0L

    suspend fun recordIfDue() {
        lock.withLock {
            val now = clock()
            // Zero means never acknowledged. A negative age, as after the clock moves back, does
            // not suppress the request.
            val acknowledged = preferences.getLong("acknowledged-at", 0L)
            // Skip while backing off, or when this version was already acknowledged within the last day.
            if (now < nextAttemptAt || (acknowledged > 0 && now - acknowledged in 0 until DAY &&
                    preferences.getString("acknowledged-version", "") == BuildConfig.VERSION_NAME)
            ) return@withLock
            // Set before the request so failures and unacknowledged replies both wait 30 seconds;
            // for example, a call at 1,000 blocks further calls until 31,000.
            nextAttemptAt = now + 30_000
            val id = preferences.getString("visitor-id", null) ?: UUID.randomUUID().toString()
                .also { preferences.edit().putString("visitor-id", it).apply() }
            val visits = preferences.getInt("visits", 0)
            try {
                val request = buildJsonObject {
                    put("visitorId", id)
                    put("countedVisit", true)
                    put("isReturning", visits > 0)
                    // A first visit sends count 1 with isReturning false, and the count is capped
                    // at 1,000,000.
                    put("visitorVisitCount", (visits + 1).coerceAtMost(1_000_000))
                    putJsonObject("deviceHints") {
                        put("platform", "Android")
                        put("mobile", !tablet)
                        putJsonArray("formFactors") { add(if (tablet) "Tablet" else "Mobile") }
                    }
                }
                val response = api.post("api/visits", request)
                val recorded = response["recorded"]?.jsonPrimitive?.booleanOrNull == true
                val reason = response["reason"]?.jsonPrimitive?.contentOrNull
                // Any other refusal returns without acknowledging, so the next call after the
                // backoff retries.
                if (!recorded && reason !in setOf("excluded_location", "crawler")) return@withLock
                val editor = preferences.edit().putLong("acknowledged-at", now).putString("acknowledged-version", BuildConfig.VERSION_NAME)
                if (recorded) {
                    editor.putInt(
                        "visits",
                        response["visitorVisitCount"]?.jsonPrimitive?.intOrNull?.takeIf { it > 0 } ?: visits + 1,
                    )
                }
                editor.apply()
            } catch (error: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the catch below.
                throw error
            } catch (ignored: Exception) {
                // Failures are retried after the backoff window.
            }
        }
    }

    private companion object {
        const val DAY = 24 * 60 * 60 * 1_000L
        /**
         * Lives in the companion, so every tracker instance serializes on this one lock.
         */
        val lock = Mutex()
    }
}
