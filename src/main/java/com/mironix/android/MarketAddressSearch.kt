/*
 * Geocodes the typed address and sends the found point through the same pin rule used elsewhere
 * for positions. searchAddress compares its request number with addressRevision after the
 * suspending call and in every handler, so only the newest search may write status, move the pin
 * or clear the searching flag. accept writes nothing once alive is false, and in picking mode only
 * a point inside the loaded boundary moves the pin and the camera.
 */
package com.mironix.android

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.JsonObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

internal suspend fun searchAddress(
    api: MarketplaceApi,
    place: String,
    request: Long,
    address: MutableState<String>,
    addressRevision: MutableLongState,
    alive: AtomicBoolean,
    picking: Boolean,
    currentBoundary: State<JsonObject?>,
    status: MutableState<String?>,
    pin: MutableState<LatLng?>,
    mapInstance: MutableState<MapLibreMap?>,
    searching: MutableState<Boolean>,
) {
    try {
        // The address is trimmed and the boundary current at call time is sent; the call suspends,
        // so a newer search may start before it returns.
        val result = api.geocode(address.value.trim(), currentBoundary.value)
        // A newer search has started; drop this result.
        if (request != addressRevision.longValue) return
        // A missing or non-numeric value becomes null instead of throwing, so a reply with lat
        // "35.7" but an empty lng is reported as not found.
        val latitude = text(result, "lat").toDoubleOrNull()
        val longitude = text(result, "lng").toDoubleOrNull()
        if (latitude == null || longitude == null) {
            status.value = tr("Address not found.", "نشانی پیدا نشد.")
        } else {
            accept(alive, picking, currentBoundary, status, pin, mapInstance, LatLng(latitude, longitude))
        }
    } catch (exception: CancellationException) {
        // Rethrown so that cancelling the coroutine is not shown to the user as an unavailable
        // search.
        throw exception
    } catch (_: Exception) {
        if (request == addressRevision.longValue) {
            status.value = tr("Address search unavailable. Choose manually.", "جستجوی نشانی در دسترس نیست. دستی انتخاب کنید.")
        }
    } finally {
        // Only the newest request clears the flag; a stale search finishing late would otherwise
        // clear it while the newer one is still running.
        if (request == addressRevision.longValue) {
            searching.value = false
        }
    }
}

/**
 * The pin rule of MarketMapDialog: while picking, a position is stored only inside the loaded
 * boundary. Returns true when the pin is stored.
 */
internal fun accept(
    alive: AtomicBoolean,
    picking: Boolean,
    currentBoundary: State<JsonObject?>,
    status: MutableState<String?>,
    pin: MutableState<LatLng?>,
    mapInstance: MutableState<MapLibreMap?>,
    position: LatLng,
): Boolean {
    // Once alive is false, neither status, pin nor camera is touched.
    if (!alive.get()) return false
    val region = currentBoundary.value
    // Outside picking mode any position is accepted, even when no boundary is loaded.
    if (picking && (region == null || !boundaryContains(region, position.latitude, position.longitude))) {
        status.value = tr("Choose a point inside the selected state.", "نقطه‌ای داخل استان انتخاب‌شده تعیین کنید.")
        return false
    }
    pin.value = position
    // With no map instance yet, the pin is still stored and only the camera move is skipped.
    mapInstance.value?.cameraPosition = CameraPosition.Builder().target(position).zoom(15.0).build()
    return true
}
