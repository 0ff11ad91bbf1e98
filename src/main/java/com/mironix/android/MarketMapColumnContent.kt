/*
 * Lays out the market map screen as a column: a box filling the remaining height, built by
 * MarketBoxContent from the same shared state, and, in picking mode only, a confirm button below
 * it. The button is enabled only while the pin lies inside the loaded boundary. Clicking it
 * reports the pin as a "latitude,longitude" string through onPick. Pin and boundary are read from
 * the same state objects the box content writes, so the button follows the user's changes by
 * recomposition.
 */
package com.mironix.android

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

internal class MarketMapColumnContent(
    private val picking: Boolean,
    private val onPick: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onPlace: (String) -> Unit,
    private val places: List<MarketOption>,
    private val context: Context,
    private val location: NativeLocationRequest,
    private val currentChanged: State<Boolean>,
    private val alive: AtomicBoolean,
    private val currentBoundary: State<JsonObject?>,
    private val permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val scope: CoroutineScope,
    private val api: MarketplaceApi,
    private val place: String,
    private val address: MutableState<String>,
    private val searching: MutableState<Boolean>,
    private val boundary: MutableState<JsonObject?>,
    private val addressRevision: MutableLongState,
    private val changed: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val pin: MutableState<LatLng?>,
    private val map: MutableState<MapLibreMap?>,
    private val boundaryError: MutableState<Boolean>,
    private val mapError: MutableState<Boolean>,
    private val view: MapView,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // weight(1f) gives the box all the height left after the button, and clipToBounds
            // keeps the map drawing from spilling over it; a new MarketBoxContent is built on each
            // recomposition from the same state holders.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().clipToBounds(), content = { MarketBoxContent(picking, onDismiss, onPlace, places, context, location, currentChanged, alive, currentBoundary, permissions, scope, api, place, address, searching, boundary, addressRevision, changed, status, pin, map, boundaryError, mapError, view).Content(this) })
            if (picking) {
                val current = pin.value
                val region = boundary.value
                // Reading pin and boundary here makes the column recompose when either changes; a
                // null pin or an unloaded boundary leaves the button disabled.
                val insideBoundary = current != null && region != null && boundaryContains(region, current.latitude, current.longitude)
                Button(
                    onClick = { pickPinnedLocation(onPick, pin, boundary) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).heightIn(min = 48.dp),
                    enabled = insideBoundary,
                    content = {},
                )
            }
        }
    }

    /**
     * Repeats the boundary test at click time, because pin or boundary may have changed since the
     * composition that enabled the button.
     */
    private fun pickPinnedLocation(
        onPick: (String) -> Unit,
        pin: MutableState<LatLng?>,
        boundary: MutableState<JsonObject?>,
    ) {
        // With no pin set, the click does nothing.
        val current = pin.value ?: return
        val region = boundary.value
        if (region != null && boundaryContains(region, current.latitude, current.longitude)) {
            // The values use Double's default text form, so latitude 35.7 and longitude 51.4 are
            // sent as "35.7,51.4".
            onPick("${current.latitude},${current.longitude}")
        }
    }
}
