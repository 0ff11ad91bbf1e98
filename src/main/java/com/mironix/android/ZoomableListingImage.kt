/*
 * Shows a listing photo that can be pinched to zoom and dragged to pan. The composable keeps the
 * current PhotoTransform, the viewport size and the loaded image's intrinsic size as state. Each
 * pointer event's zoom, pan and centroid go through transformPhoto, which scales around the
 * fingers and hands the result to constrainPhotoTransform. That function clamps the scale to 1–5
 * and the offset to the part of the image that overflows. The image draws the transform through
 * graphicsLayer, and the transform is clamped again whenever either size changes.
 */
package com.mironix.android

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.math.abs

fun constrainPhotoTransform(
    transform: PhotoTransform,
    viewport: Size,
    image: Size,
): PhotoTransform {
    val scale = transform.scale.coerceIn(1f, 5f)
    // At scale 1, or while either size is unknown, the offset is dropped and only the clamped
    // scale is kept.
    if (scale == 1f || viewport.width <= 0f || viewport.height <= 0f || image.width <= 0f || image.height <= 0f) {
        return PhotoTransform(scale = scale)
    }
    // fitScale is the ContentScale.Fit factor. With a 400x800 viewport and a 1000x1000 image it is
    // 0.4, so at scale 2 the image is drawn 800x800. That gives maxOffset (200, 0), so vertical
    // pan is pinned at 0.
    val fitScale = minOf(viewport.width / image.width, viewport.height / image.height)
    // The pan may reach at most half of the part of the scaled image that overflows the viewport.
    val maxOffset = Offset(
        x = ((image.width * fitScale * scale - viewport.width) / 2f).coerceAtLeast(0f),
        y = ((image.height * fitScale * scale - viewport.height) / 2f).coerceAtLeast(0f),
    )
    return PhotoTransform(
        scale = scale,
        offset = Offset(
            x = transform.offset.x.coerceIn(-maxOffset.x, maxOffset.x),
            y = transform.offset.y.coerceIn(-maxOffset.y, maxOffset.y),
        ),
    )
}

fun transformPhoto(
    current: PhotoTransform,
    centroid: Offset,
    pan: Offset,
    zoom: Float,
    viewport: Size,
    image: Size,
): PhotoTransform {
    val nextScale = (current.scale * zoom).coerceIn(1f, 5f)
    // scaleFactor uses the clamped scale, so zooming past 5 gives a factor of 1 and the focus
    // correction cancels out.
    val scaleFactor = nextScale / current.scale
    val viewportCenter = Offset(viewport.width / 2f, viewport.height / 2f)
    val focusOffset = centroid - viewportCenter
    // Keeps the content under the centroid in place while scaling about the viewport centre. From
    // scale 1 and offset 0, a zoom of 2 with the centroid 100 px right of centre gives (0 - 100) *
    // 2 + 100 = -100, a 100 px shift left.
    val nextOffset = (current.offset - focusOffset) * scaleFactor + focusOffset + pan
    return constrainPhotoTransform(
        transform = PhotoTransform(scale = nextScale, offset = nextOffset),
        viewport = viewport,
        image = image,
    )
}

@Composable
fun ZoomableListingImage(
    path: String,
    description: String,
    modifier: Modifier = Modifier,
    zoomable: Boolean = true,
) {
    // The transform resets when the photo or zoomability changes, and the image size resets on a
    // new photo.
    var transform by remember(path, zoomable) { mutableStateOf(PhotoTransform()) }
    var viewportSize by remember { mutableStateOf(Size.Zero) }
    var imageSize by remember(path) { mutableStateOf(Size.Zero) }
    // Re-clamps after a resize or image load, so a transform that was valid for the old sizes
    // cannot leave the image out of bounds.
    LaunchedEffect(viewportSize, imageSize) {
        transform = constrainPhotoTransform(transform, viewportSize, imageSize)
    }
    val context = LocalContext.current
    // The request limits the decoded size to 2048 px and is rebuilt only when the path or context
    // changes.
    val request = remember(path, context) {
        ImageRequest.Builder(context)
            .data(marketImageUrl(path))
            .size(2_048)
            .build()
    }
    Box(
        modifier = modifier
            .clipToBounds()
            .onSizeChanged { viewportSize = Size(it.width.toFloat(), it.height.toFloat()) }
            .semantics {
                // For example, scale 2.5 is announced as "Zoom 250%".
                stateDescription = tr(
                    "Zoom ${(transform.scale * 100).toInt()}%",
                    "بزرگ\u200cنمایی ${(transform.scale * 100).toInt()}٪",
                )
            }
            .pointerInput(path, viewportSize, imageSize, zoomable) {
                // A photo that is not zoomable leaves every gesture to its parent.
                if (!zoomable) return@pointerInput
                awaitEachGesture {
                    // requireUnconsumed = false lets the gesture start even if another handler
                    // already took the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    // At scale 1 a single-finger drag is not treated as a pan and is left
                    // unconsumed, so a parent can scroll. Once zoomed, one finger pans.
                    var pinching = transform.scale > 1f
                    var totalZoom = 1f
                    var totalPan = Offset.Zero
                    var crossedSlop = false
                    do {
                        val event = awaitPointerEvent()
                        // If anyone else consumed a change, this gesture is abandoned for the rest
                        // of the touch.
                        if (event.changes.any { it.isConsumed }) return@awaitEachGesture
                        val activePointers = event.changes.count { it.pressed }
                        if (activePointers > 1) pinching = true
                        if (pinching) {
                            val zoom = event.calculateZoom()
                            val pan = event.calculatePan()
                            totalZoom *= zoom
                            totalPan += pan
                            // Zoom counts as span change in pixels. totalZoom 1.1 with a centroid
                            // size of 200 adds 20 px, which is compared with touchSlop.
                            crossedSlop = crossedSlop ||
                                abs(1f - totalZoom) * event.calculateCentroidSize(useCurrent = false) > viewConfiguration.touchSlop ||
                                totalPan.getDistance() > viewConfiguration.touchSlop
                            // After the slop is crossed, each event's own zoom and pan are applied
                            // incrementally, not the totals.
                            if (crossedSlop && (zoom != 1f || pan != Offset.Zero)) {
                                transform = transformPhoto(
                                    current = transform,
                                    centroid = event.calculateCentroid(useCurrent = false),
                                    pan = pan,
                                    zoom = zoom,
                                    viewport = viewportSize,
                                    image = imageSize,
                                )
                            }
                            // Consumes only moved changes, so a parent does not scroll during a
                            // pinch or zoomed pan.
                            event.changes.forEach {
                                if (it.positionChanged()) it.consume()
                            }
                        }
                    } while (event.changes.any { it.pressed })
                }
            },
    ) {
        AsyncImage(
            model = request,
            contentDescription = description,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                scaleX = transform.scale
                scaleY = transform.scale
                translationX = transform.offset.x
                translationY = transform.offset.y
            },
            onSuccess = {
                val size = it.painter.intrinsicSize
                if (size.width > 0f && size.height > 0f) {
                    // A non-positive intrinsic size leaves imageSize at zero, which keeps panning
                    // disabled.
                    imageSize = size
                }
            },
            contentScale = ContentScale.Fit,
        )
    }
}
