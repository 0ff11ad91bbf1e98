/*
 * Shows a MapLibre map in a dialog that either displays listing markers or lets the user pick one
 * point that must lie inside a province boundary fetched from the marketplace API. Free helpers
 * read "lat,lng" text pins, test whether a point lies inside a GeoJSON polygon feature, and
 * compute a feature's bounding box. In picking mode, each pin source (a map tap, device location,
 * the address search and the province-center button) goes through one acceptance check that tests
 * the point against the loaded boundary before it sets the picked pin. Effects keyed on the map,
 * pin, listings, boundary and style readiness redraw markers and the boundary outline. A shared
 * active flag, cleared on dispose, turns late MapLibre and location callbacks into no-ops after
 * the dialog leaves composition.
 */
package com.mironix.android

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.maplibre.android.MapLibre
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * Takes the first two decimal numbers found anywhere in the text as latitude then longitude and
 * ignores the rest, so "35.7, 51.4" and "N35.7 E51.4" both give (35.7, 51.4). It returns null when
 * fewer than two numbers are found or either value is out of range: "91,10" fails because 91 > 90.
 * Exponent forms are not matched.
 */
internal fun parsePin(value: String): LatLng? {
    val numbers = Regex("-?\\d+(?:\\.\\d+)?").findAll(value).mapNotNull { it.value.toDoubleOrNull() }.toList()
    return if (numbers.size >= 2 && numbers[0] in -90.0..90.0 && numbers[1] in -180.0..180.0) LatLng(numbers[0], numbers[1]) else null
}

/** A geocode answer's "lat" and "lng", read with parsePin's range rules. */
internal fun geocodedPin(data: JsonObject): LatLng? = parsePin("${data.text("lat")},${data.text("lng")}")

/**
 * Expects a GeoJSON feature whose geometry is a Polygon or MultiPolygon; any other type returns
 * false. Coordinates are compared with x as longitude and y as latitude.
 */
internal fun boundaryContains(feature: JsonObject, latitude: Double, longitude: Double): Boolean {
    // Ray casting: the point is inside when a ray from it crosses the ring's edges an odd number of times.
    fun ring(ring: JsonElement): Boolean {
        val points = ring.jsonArray
        var result = false
        // Starting at the last index makes the first edge run from the last point to the first, so
        // the ring is closed whether or not its final point repeats the first.
        var previous = points.lastIndex
        for (index in points.indices) {
            val current = points[index].jsonArray
            val prior = points[previous].jsonArray
            val x = current[0].jsonPrimitive.double
            val y = current[1].jsonPrimitive.double
            val priorX = prior[0].jsonPrimitive.double
            val priorY = prior[1].jsonPrimitive.double
            // An edge counts only when it straddles the point's latitude, so priorY - y is never
            // zero in the division. The division gives the edge's longitude at that latitude, and
            // the edge is a crossing when the point lies west of it. Example: for the square ring
            // [0,0],[10,0],[10,10],[0,10] and the point lat 5, lng 5, the vertical edges meet lat
            // 5 at x = 10 and x = 0; only 5 < 10 holds, so there is one crossing and the point is
            // inside.
            if ((y > latitude) != (priorY > latitude) && longitude < (priorX - x) * (latitude - y) / (priorY - y) + x) result = !result
            previous = index
        }
        return result
    }
    // Inside the outer ring and outside every hole.
    fun polygon(value: JsonElement): Boolean = value.jsonArray.let {
        // The first ring is the outer ring and the rest are holes; an empty polygon counts as not
        // containing the point.
        it.isNotEmpty() && ring(it[0]) && it.drop(1).none(::ring)
    }
    val geometry = feature.obj("geometry")
    // Missing keys, non-array nodes or non-numeric coordinates throw inside the block, and each of
    // these turns into false instead of an error.
    return runCatching {
        when (geometry.text("type")) {
            "Polygon" -> polygon(geometry.getValue("coordinates"))
            "MultiPolygon" -> geometry.getValue("coordinates").jsonArray.any(::polygon)
            else -> false
        }
    }.getOrDefault(false)
}

/**
 * Walks the geometry's nested coordinate arrays to any depth, so Polygon and MultiPolygon shapes
 * both work. It returns null when fewer than two valid positions are found, rather than building
 * bounds from them.
 */
internal fun boundaryBounds(feature: JsonObject): LatLngBounds? {
    val points = mutableListOf<LatLng>()
    fun visit(value: JsonElement) {
        val array = value as? JsonArray ?: return
        // GeoJSON positions are [longitude, latitude].
        if (array.size >= 2 && array[0] is JsonPrimitive && array[1] is JsonPrimitive) {
            val latitude = array[1].jsonPrimitive.doubleOrNull
            val longitude = array[0].jsonPrimitive.doubleOrNull
            // Positions that are non-numeric or out of range are skipped silently, not reported.
            if (latitude != null && longitude != null && latitude in -90.0..90.0 && longitude in -180.0..180.0) {
                points += LatLng(latitude, longitude)
            }
        } else {
            array.forEach(::visit)
        }
    }
    feature.obj("geometry")["coordinates"]?.let(::visit)
    return if (points.size < 2) null else LatLngBounds.Builder().includes(points).build()
}

/**
 * Shared entry point for both browsing and picking; in picking mode onPick receives the chosen
 * point as "lat,lng" text.
 */
@Composable
fun MarketMapDialog(
    listings: List<MarketListing>,
    center: String,
    place: String = "",
    picking: Boolean = false,
    initialPin: String = "",
    onPick: (String) -> Unit = {},
    onListing: (Long) -> Unit,
    onDismiss: () -> Unit,
    places: List<MarketOption> = emptyList(),
    onPlace: ((String) -> Unit)? = null,
) {
    // Keying on place and picking discards all remembered state when either changes: the map view,
    // pin, boundary and flags are rebuilt. Because the content's first effect runs only once per
    // instance, this is what makes a new province fetch a new boundary.
    androidx.compose.runtime.key(place, picking) {
        MarketMapContent(listings, center, place, picking, initialPin, onPick, onListing, onDismiss, places, onPlace)
    }
}

@Composable
private fun MarketMapContent(
    listings: List<MarketListing>,
    center: String,
    place: String,
    picking: Boolean,
    initialPin: String,
    onPick: (String) -> Unit,
    onListing: (Long) -> Unit,
    onDismiss: () -> Unit,
    places: List<MarketOption>,
    onPlace: ((String) -> Unit)?,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val api = remember { MarketplaceApi() }
    val locator = remember { NativeLocationRequest(context) }
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    var mapReady by remember { mutableStateOf(false) }
    // The starting pin comes straight from initialPin and is not tested against the boundary.
    var pickedPin by remember { mutableStateOf(parsePin(initialPin)) }
    var boundary by remember { mutableStateOf<JsonObject?>(null) }
    var boundaryUnavailable by remember { mutableStateOf(false) }
    var mapLoadError by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    // Used only as a key of the search effect; bumping it restarts the search even when the query
    // text is unchanged.
    var queryRevision by remember { mutableLongStateOf(0L) }
    // Set by a map tap and cleared by a text edit or a location request. While it is true, the
    // search skips geocoding and late device-location results are ignored.
    var manualSelection by remember { mutableStateOf(false) }
    // Ensures the automatic location request fires at most once per content instance.
    var automaticStarted by remember { mutableStateOf(false) }
    // Makes the camera fit the boundary only once, so later redraws do not move the user's view;
    // Retry resets it.
    var regionFramed by remember { mutableStateOf(false) }
    // The map click and location callbacks are registered once and keep the acceptance check from
    // the first composition; these updated states let them read the latest selection flag and
    // boundary.
    val currentManualSelection by rememberUpdatedState(manualSelection)
    val currentBoundary by rememberUpdatedState(boundary)
    // Cleared on dispose; MapLibre and location callbacks check it because they can arrive after
    // the composable has gone.
    val active = remember { AtomicBoolean(true) }
    // MapLibre.getInstance runs before the MapView is built, and onCreate gets no saved state. A
    // load failure swaps the map for the retry panel.
    val view = remember {
        MapLibre.getInstance(context)
        MapView(context).apply {
            onCreate(null)
            addOnDidFailLoadingMapListener { mapLoadError = true }
        }
    }

    // Returns whether the point became the pin. In picking mode the point is rejected with a
    // message when no boundary is loaded yet or the point lies outside it; in browsing mode any
    // point is accepted. Map taps pass animate = false so the camera stays where the user tapped,
    // while other sources move it to zoom 15.
    fun accept(position: LatLng, animate: Boolean = true): Boolean {
        if (!active.get()) return false
        if (picking) {
            val currentRegion = currentBoundary
            if (currentRegion == null) {
                message = tr("Choose a point inside the selected state.", "نقطه‌ای داخل استان انتخاب‌شده تعیین کنید.")
                return false
            }
            if (!boundaryContains(currentRegion, position.latitude, position.longitude)) {
                message = tr("Choose a point inside the selected state.", "نقطه‌ای داخل استان انتخاب‌شده تعیین کنید.")
                return false
            }
        }
        pickedPin = position
        if (animate) {
            map?.cameraPosition = CameraPosition.Builder().target(position).zoom(15.0).build()
        }
        return true
    }

    // A fix that arrives after the user has tapped the map is dropped. A fix outside the province
    // fails the acceptance check, so the pin is not moved.
    fun locateViaNative() {
        message = tr("Finding your location… You can also choose manually.", "در حال یافتن موقعیت… انتخاب دستی هم ممکن است.")
        locator.start(
            success = { location ->
                if (!currentManualSelection && accept(LatLng(location.latitude, location.longitude))) {
                    // An accuracy value above 100 gets a warning that the pin is approximate.
                    message = if (location.accuracy > 100f) {
                        tr("Approximate device location. Adjust the pin if needed.", "موقعیت دستگاه تقریبی است. در صورت نیاز نقطه را تنظیم کنید.")
                    } else {
                        tr("Location found. Tap the map to adjust.", "موقعیت پیدا شد. برای تغییر روی نقشه بزنید.")
                    }
                }
            },
            failure = { message = tr("Location unavailable. Choose a point manually.", "موقعیت در دسترس نیست. نقطه را دستی انتخاب کنید.") },
        )
    }

    // Either permission is enough to start the lookup, so a coarse-only grant still works.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) locateViaNative()
        else message = tr("Location permission was denied. You can choose manually.", "اجازه موقعیت داده نشد. نقطه را دستی انتخاب کنید.")
    }

    // Clears the manual flag first so the coming fix is applied. The prompt appears only when
    // neither permission is already held.
    fun requestNativeLocation() {
        manualSelection = false
        val coarse = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val fine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        if (coarse || fine) locateViaNative() else permissionLauncher.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        )
    }

    // Runs once per content instance. The map-click and info-window listeners attach here, so
    // their picking value and callbacks are the ones from this instance.
    LaunchedEffect(Unit) {
        view.getMapAsync { target ->
            if (!active.get()) return@getMapAsync
            map = target
            // mapReady turns true only after the style loads; the marker effect waits for it,
            // because markers and layers need a loaded style.
            target.setStyle("https://tiles.openfreemap.org/styles/bright") { if (active.get()) mapReady = true }
            // Falls back to the brand center when center has no valid pin. Zoom 8 gives an
            // overview when there is no initial pin and the listing count is not exactly one (for
            // example three listings); otherwise zoom 14.
            target.cameraPosition = CameraPosition.Builder()
                .target(parsePin(center) ?: parsePin(Brand.center)!!)
                .zoom(if (initialPin.isBlank() && listings.size != 1) 8.0 else 14.0)
                .build()
            // Taps act only in picking mode, and the listener returns true to consume the click.
            target.addOnMapClickListener { position ->
                if (picking) {
                    searching = false
                    manualSelection = true
                    // Bumping the revision restarts the search effect, cancelling any geocode in
                    // flight; the manual selection keeps it from searching again until the query
                    // changes.
                    queryRevision += 1
                    locator.cancel()
                    accept(position, animate = false)
                }
                true
            }
            target.setOnInfoWindowClickListener { marker ->
                marker.snippet?.toLongOrNull()?.let(onListing)
                true
            }
        }
        if (place.isNotBlank()) {
            scope.launch {
                boundaryUnavailable = false
                boundary = null
                try {
                    // A null answer and an exception both mark the boundary unavailable, which
                    // blocks picking. Cancellation is rethrown so that leaving composition is not
                    // reported as a failure.
                    boundary = api.get("api/map-boundaries", mapOf("province" to place))
                    if (boundary == null) boundaryUnavailable = true
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    boundaryUnavailable = true
                }
            }
        }
    }

    LaunchedEffect(map, picking, boundary) {
        // Waits for the boundary as well as the map, because the acceptance check would reject any
        // fix before the boundary loads. It is skipped when an initial pin exists.
        if (picking && boundary != null && map != null && initialPin.isBlank() && !automaticStarted) {
            automaticStarted = true
            requestNativeLocation()
        }
    }

    LaunchedEffect(map, pickedPin, listings, boundary, mapReady) {
        val target = map ?: return@LaunchedEffect
        if (!mapReady) return@LaunchedEffect
        // Clearing removes every marker first, so each run redraws the full set from scratch.
        target.clear()
        // Picking mode shows only the chosen pin; browsing shows one marker per listing whose pin
        // parses, and skips the others.
        if (picking) pickedPin?.let {
            target.addMarker(
                MarkerOptions()
                    .position(it)
                    .title(tr("Selected location", "موقعیت انتخاب‌شده")),
            )
        } else listings.forEach { listing ->
            parsePin(listing.pin)?.let {
                target.addMarker(
                    MarkerOptions()
                        .position(it)
                        .title(listing.title)
                        .snippet(listing.id.toString()),
                )
            }
        }
        boundary?.let { feature ->
            target.getStyle { style ->
                if (!active.get()) return@getStyle
                // Style calls are asynchronous. The source and line layer are added the first
                // time, and later boundaries only replace the source's GeoJSON, so the layer is
                // never added twice.
                val source = style.getSourceAs<GeoJsonSource>("selected-region")
                if (source == null) {
                    style.addSource(GeoJsonSource("selected-region", feature.toString()))
                    style.addLayer(
                        LineLayer("region-line", "selected-region").withProperties(
                            PropertyFactory.lineColor("#176B52"),
                            PropertyFactory.lineWidth(2f),
                        ),
                    )
                } else {
                    source.setGeoJson(feature.toString())
                }
                // Frames the province only when no pin should decide the view: there is no initial
                // pin and, when picking, nothing has been picked yet. Padding is 32 dp converted
                // to pixels, for example 88 px at density 2.75.
                if (!regionFramed && initialPin.isBlank() && (!picking || pickedPin == null)) {
                    boundaryBounds(feature)?.let { bounds ->
                        target.moveCamera(
                            CameraUpdateFactory.newLatLngBounds(
                                bounds,
                                (32 * context.resources.displayMetrics.density).toInt(),
                            ),
                        )
                    }
                    // Marked framed even when the bounds come back null, so framing is not retried
                    // on each redraw.
                    regionFramed = true
                }
            }
        }
    }

    DisposableEffect(view, owner, active, locator) {
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) view.onStart()
        if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) view.onResume()
        // Forwards the host's start, resume, pause and stop events to the MapView, which needs
        // them to run and release its rendering.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> view.onStart()
                Lifecycle.Event.ON_RESUME -> view.onResume()
                Lifecycle.Event.ON_PAUSE -> view.onPause()
                Lifecycle.Event.ON_STOP -> view.onStop()
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // The active flag is cleared before teardown so that callbacks arriving during or after it
        // do nothing. The view is then paused, stopped and destroyed in that order.
        onDispose {
            active.set(false)
            owner.lifecycle.removeObserver(observer)
            locator.cancel()
            view.onPause()
            view.onStop()
            view.onDestroy()
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = true, decorFitsSystemWindows = false),
    ) {
        SystemBarSafeSurface(MaterialTheme.colorScheme.surface) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (picking) tr("Choose location", "انتخاب موقعیت") else tr("Map", "نقشه"), Modifier.weight(1f), fontWeight = FontWeight.Black)
                    IconButton(onClick = onDismiss) { Text("×", style = MaterialTheme.typography.headlineSmall) }
                }
                if (picking) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                        OutlinedButton(onClick = ::requestNativeLocation) { Text(tr("Use my location", "موقعیت من")) }
                        // Uses the center of the boundary's bounding box, which can fall outside a
                        // concave province; the acceptance check then rejects it with the usual
                        // message.
                        OutlinedButton(
                            onClick = {
                                val current = currentBoundary
                                if (current == null) message = tr("The selected state boundary is unavailable.", "مرز استان انتخاب‌شده در دسترس نیست.")
                                else accept(boundaryBounds(current)?.center ?: return@OutlinedButton)
                            },
                            enabled = boundary != null,
                        ) { Text(tr("Province center", "مرکز استان")) }
                    }
                    OutlinedTextField(
                        query,
                        { query = it; manualSelection = false; queryRevision += 1; searching = false },
                        Modifier.fillMaxWidth().padding(12.dp),
                        label = { Text(tr("Search address", "جستجوی آدرس")) },
                        singleLine = true,
                        supportingText = message?.let { { Text(it) } },
                    )
                    // Each keystroke restarts this effect, which cancels the pending delay or
                    // geocode. A search therefore runs only after a second with no edits and with
                    // at least two non-space characters.
                    LaunchedEffect(query, boundary, queryRevision) {
                        val text = query.trim()
                        // Fewer than two characters after trimming, or a tap on the map since the
                        // last edit, never triggers a search.
                        if (text.length < 2 || manualSelection) {
                            searching = false
                            return@LaunchedEffect
                        }
                        delay(1_000)
                        searching = true
                        try {
                            // The geocode result still goes through the acceptance check, so a hit
                            // outside the province does not move the pin.
                            val data = api.geocode(text, currentBoundary)
                            val position = geocodedPin(data)
                            if (position == null) message = tr("No result in this state.", "نتیجه‌ای داخل این استان یافت نشد.")
                            else accept(position)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            message = tr("Address search failed.", "جستجوی آدرس ناموفق بود.")
                        } finally {
                            searching = false
                        }
                    }
                } else if (places.isNotEmpty() && onPlace != null) {
                    LazyRow(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(places.size) { index -> Choice(places[index].label, places[index].key == place) { onPlace(places[index].key) } }
                    }
                }
                if (picking && boundaryUnavailable) Text(tr("Province boundary unavailable. Picking is temporarily blocked.", "مرز استان در دسترس نیست. انتخاب موقتاً مسدود است."), Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error)
                if (picking && boundary != null) Text(tr("Tap inside the highlighted province boundary.", "داخل مرز برجسته‌شده استان را بزنید."), Modifier.padding(horizontal = 12.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (mapLoadError) {
                    Column(Modifier.fillMaxWidth().weight(1f).padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
                        Text(tr("The map failed to load.", "بارگذاری نقشه ناموفق بود."), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(12.dp))
                        // Reloads only the style, since the map object already exists. Resetting
                        // mapReady and regionFramed lets the marker effect redraw and reframe the
                        // boundary once the new style loads.
                        Button(onClick = {
                            mapLoadError = false
                            mapReady = false
                            regionFramed = false
                            view.getMapAsync { loaded ->
                                if (active.get()) loaded.setStyle("https://tiles.openfreemap.org/styles/bright") { if (active.get()) mapReady = true }
                            }
                        }) { Text(tr("Retry", "تلاش دوباره")) }
                    }
                } else {
                    AndroidView({ view }, Modifier.fillMaxWidth().weight(1f))
                }
                // Locale.ROOT keeps a dot as the decimal separator on any device locale, so the
                // output parses back through parsePin; for example 35.6891975, 51.3889736 becomes
                // "35.689198,51.388974". The button is enabled only when picking with a pin set.
                Button(onClick = { pickedPin?.let { onPick("%.6f,%.6f".format(locale = Locale.ROOT, it.latitude, it.longitude)); onDismiss() } }, Modifier.fillMaxWidth().padding(12.dp), enabled = picking && pickedPin != null) { Text(tr("Use this location", "استفاده از این موقعیت")) }
            }
        }
    }
}
