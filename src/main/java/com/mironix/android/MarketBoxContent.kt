/*
 * Builds the body of a marketplace map sheet. It has a header with a title and Close, a scrollable
 * controls column capped at half the height, and a native map view that fills the rest.
 * MarketBoxContent reads Compose state holders that its caller creates and shares. Its Search,
 * Locate me and Retry actions write to those holders through searchAddress, requestLocation and
 * loadBoundary. Search and Locate stay disabled until a boundary is loaded. loadBoundary clears
 * the old boundary and error before each fetch, so a retry starts from a blank state.
 */
package com.mironix.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

/**
 * Owns no state of its own: every holder is passed in, so each write made here is seen by the code
 * that created it. picking switches between pin-placement mode and plain browsing of results.
 */
internal class MarketBoxContent(
    private val picking: Boolean,
    private val onDismiss: () -> Unit,
    private val onPlace: ((String) -> Unit)?,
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
    private val view: MapView
) {
    @Composable
    fun Content(box: BoxWithConstraintsScope) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 0.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Weight 1f lets the title take the leftover width, so Close always keeps
                        // its space and long titles wrap to two lines, then ellipsize.
                        Text(
                            text = tr(
                                en = if (picking) "Choose listing location" else "Marketplace map",
                                fa = if (picking) "انتخاب موقعیت محصول" else "نقشه"
                            ),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleMedium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                        TextButton(onClick = onDismiss) { Text(tr(en = "Close", fa = "بستن")) }
                    }
                    // Controls scroll within at most half of the available height; the map takes the rest.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = box.maxHeight * .5f)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The province picker appears only when a callback is supplied and there
                        // is at least one option. The local copy is passed on as the non-null
                        // choices callback.
                        val choosePlace = onPlace
                        if (choosePlace != null && places.isNotEmpty()) {
                            Box(
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 0.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                OptionPicker(tr(en = "Province", fa = "استان"), place, places, choices = choosePlace)
                            }
                        }
                        if (picking) {
                            // Placement mode shows the hint, then an address field with Search and
                            // Locate me.
                            Text(
                                tr(en = "Tap to place the pin inside the outlined state.", fa = "برای تعیین نقطه داخل مرز استان روی نقشه بزنید."),
                                Modifier.padding(horizontal = 16.dp),
                                style = MaterialTheme.typography.bodySmall
                            )
                            Row(
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 0.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Typing only updates address.value; nothing is looked up until
                                // Search is pressed.
                                OutlinedTextField(
                                    value = address.value,
                                    onValueChange = { address.value = it },
                                    modifier = Modifier.weight(1f),
                                    textStyle = contentTextStyle(address.value, LocalTextStyle.current),
                                    label = { Text(tr(en = "Address", fa = "آدرس")) },
                                    singleLine = true
                                )
                                // Each press takes the next revision, for example 4 becomes 5, and
                                // stores it before launching. searchAddress gets both that number
                                // and the live holder, so it can tell whether a newer search has
                                // started. The press also marks the choice as manual and cancels
                                // the location request. The trailing Unit makes the lambda return
                                // Unit instead of the launched Job, so it fits onClick.
                                val search = {
                                    val revision = addressRevision.longValue + 1L
                                    addressRevision.longValue = revision
                                    searching.value = true
                                    changed.value = true
                                    location.cancel()
                                    scope.launch { searchAddress(api, place, revision, address, addressRevision, alive, picking, currentBoundary, status, pin, map, searching) }
                                    Unit
                                }
                                // Enabled only when the trimmed address has at least three
                                // characters, no search is running, and a boundary is loaded. For
                                // example, "  ab " trims to "ab", which has length 2, so the
                                // button stays disabled.
                                TextButton(
                                    onClick = search,
                                    enabled = address.value.trim().length >= 3 && !searching.value && boundary.value != null
                                ) { Text(tr(en = "Search", fa = "جستجو")) }
                                val locate = { requestLocation(context, permissions, changed, location, status, currentChanged, alive, picking, currentBoundary, pin, map); Unit }
                                // Locate me depends only on the boundary being loaded, not on
                                // whether a search is running.
                                TextButton(onClick = locate, enabled = boundary.value != null) {
                                    Text(tr(en = "Locate me", fa = "موقعیت من"))
                                }
                            }
                        } else {
                            // Browse mode shows no input controls, only guidance for opening a
                            // listing from a pin.
                            Text(
                                tr(en = "Tap a pin, then its title to open a listing. Showing the loaded search results.", fa = "روی نقطه و سپس عنوان بزنید تا محصول باز شود. نتایج بارگیری‌شده جستجو نمایش داده می‌شوند."),
                                Modifier.padding(12.dp),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // The status line is shown only while status holds a message. The search,
                        // locate and accept paths write it.
                        status.value?.let { Text(it, Modifier.padding(horizontal = 12.dp, vertical = 0.dp), style = MaterialTheme.typography.bodySmall) }
                        // Retry reloads the boundary for the same place. loadBoundary clears
                        // boundaryError first, so this block disappears until another failure sets
                        // it again.
                        if (boundaryError.value) {
                            Text(tr(en = "Could not load the state boundary.", fa = "مرز استان بارگیری نشد."), Modifier.padding(12.dp))
                            TextButton({ loadBoundary(scope, api, place, boundaryError, boundary) }) { Text(tr(en = "Retry", fa = "تلاش دوباره")) }
                        }
                        // Dismissing the banner only clears mapError; it does not reload the map.
                        if (mapError.value) Banner(tr(en = "Map could not load. Check your connection and reopen it.", fa = "نقشه بارگیری نشد. اتصال را بررسی و دوباره باز کنید."), isError = true, onDismiss = { mapError.value = false })
                    }
                    Box(
                        // The weighted box fills the remaining height and hosts the native map view.
                        modifier = Modifier.weight(1f).fillMaxWidth().clipToBounds(),
                        contentAlignment = Alignment.TopStart
                    ) { AndroidView(modifier = Modifier.fillMaxSize(), factory = { view }) }
                }
    }
}

/**
 * Asks for location permission, or with it starts a device fix that goes through accept, as
 * MarketMapDialog does. Asking again re-allows the automatic fix after a manual choice.
 */
internal fun requestLocation(
    context: Context,
    permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    changed: MutableState<Boolean>,
    location: NativeLocationRequest,
    status: MutableState<String?>,
    currentChanged: State<Boolean>,
    alive: AtomicBoolean,
    picking: Boolean,
    currentBoundary: State<JsonObject?>,
    pin: MutableState<LatLng?>,
    map: MutableState<MapLibreMap?>,
) {
    // Clearing changed comes first, so the manual-choice flag is reset even when this call ends at
    // the permission request.
    changed.value = false
    val wanted = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    // One granted permission is enough; for example, coarse alone passes. If neither is granted,
    // the launcher asks for both and this call returns without starting a fix.
    if (wanted.none { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) { permissions.launch(wanted); return }
    // The waiting message is set before start, so it shows while the device looks for a fix.
    status.value = tr("Finding your location… You can also choose manually.", "در حال یافتن موقعیت… انتخاب دستی هم ممکن است.")
    // The success callback drops the fix if currentChanged is true by then, meaning a manual
    // choice was made while waiting. The status changes to "found" only when accept returns true.
    // The failure callback only changes the status and leaves the pin as it was.
    location.start(
        { fix -> if (!currentChanged.value && accept(alive, picking, currentBoundary, status, pin, map, LatLng(fix.latitude, fix.longitude))) status.value = tr("Location found. Tap the map to adjust.", "موقعیت پیدا شد. برای تغییر روی نقشه بزنید.") },
        { status.value = tr("Location unavailable. Choose a point manually.", "موقعیت در دسترس نیست. نقطه را دستی انتخاب کنید.") },
    )
}

/**
 * Loads the state boundary for place; a failure sets boundaryError so Retry is offered.
 */
internal fun loadBoundary(
    scope: CoroutineScope,
    api: MarketplaceApi,
    place: String,
    boundaryError: MutableState<Boolean>,
    boundary: MutableState<JsonObject?>,
) = scope.launch {
    // Both holders are reset before the request. The Retry block hides, and Search and Locate me
    // stay disabled while boundary is null.
    boundaryError.value = false
    boundary.value = null
    try {
        // The place string is sent as the province query parameter. Only a successful call sets
        // boundary to a value.
        boundary.value = api.get("api/map-boundaries", mapOf("province" to place))
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        boundaryError.value = true
    }
}
