/*
 * Shows a list of image paths full-screen in a dialog, one photo per page of a horizontal pager,
 * with a close button, a page counter and, for several photos, previous and next buttons. The
 * pager state is the only shared state: the counter, the per-page zoom flag and both buttons read
 * its current page and scroll status. The buttons move the pager by launching animated scrolls,
 * and both the close button and the dialog's own dismiss request call onDismiss.
 */
package com.mironix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

@Composable
fun ListingPhotoViewer(
    images: List<String>,
    initialPage: Int,
    title: String,
    onDismiss: () -> Unit
) {
    // Nothing to show without images; also keeps coerceIn away from an empty range
    if (images.isEmpty()) return

    // Clamps the start page into range, so initialPage 7 with three images opens on page 2 and a
    // negative value opens on page 0.
    val pager = rememberPagerState(initialPage.coerceIn(images.indices), pageCount = { images.size })
    // Click handlers cannot suspend, so page animations are launched in this composition-bound
    // scope.
    val scope = rememberCoroutineScope()

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = true,
            decorFitsSystemWindows = false
        )
    ) {
        SystemBarSafeSurface(
            color = Color.Black,
            darkSurface = true
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onDismiss) { Text("Close", color = Color.White) }
                // Pages are zero-based, so the counter adds one: the first of three photos reads
                // Photo 1 of 3.
                Text(
                    text = tr(
                        "Photo ${pager.currentPage + 1} of ${images.size}",
                        "عکس ${pager.currentPage + 1} از ${images.size}"
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp),
                    color = Color.White,
                    textAlign = TextAlign.End
                )
            }
            // Only the page the pager reports as current is passed zoomable as true; neighbouring
            // pages composed during a swipe get false.
            HorizontalPager(
                state = pager,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) { page ->
                ZoomableListingImage(
                    path = images[page],
                    description = tr("$title, photo ${page + 1}", "$title، عکس ${page + 1}"),
                    modifier = Modifier.fillMaxSize(),
                    zoomable = page == pager.currentPage
                )
            }
            // With one photo there is nowhere to move, so the navigation row is left out.
            if (images.size > 1) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Blocking taps while a scroll runs stops a second tap from launching a scroll
                    // from a page index that is still changing.
                    val canGoPrevious = pager.currentPage > 0 && !pager.isScrollInProgress
                    TextButton(
                        onClick = { scope.launch { pager.animateScrollToPage(pager.currentPage - 1) } },
                        enabled = canGoPrevious
                    ) {
                        // The colour depends only on position, so the label stays white while the
                        // button is disabled mid-scroll and turns gray only on the first page.
                        Text(
                            tr("Previous photo", "عکس قبلی"),
                            color = if (pager.currentPage > 0) Color.White else Color.Gray
                        )
                    }
                    // lastIndex is size minus one, so with three photos Next is enabled only on
                    // pages 0 and 1.
                    val canGoNext = pager.currentPage < images.lastIndex && !pager.isScrollInProgress
                    TextButton(
                        onClick = { scope.launch { pager.animateScrollToPage(pager.currentPage + 1) } },
                        enabled = canGoNext
                    ) {
                        Text(
                            tr("Next photo", "عکس بعدی"),
                            color = if (pager.currentPage < images.lastIndex) Color.White else Color.Gray
                        )
                    }
                }
            }
        }
        }
    }
}
