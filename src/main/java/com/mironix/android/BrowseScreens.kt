package com.mironix.android

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** The browse tab: the header item, the listings for vm.filter, "more", the filters and the map. */
@Composable
fun BrowseScreen(vm: MarketplaceViewModel) {
    // Typed text follows the committed query whenever a link, the map or a chip changes it.
    val queryState = rememberSaveable(vm.filter.query) { mutableStateOf(vm.filter.query) }
    val filtersState = rememberSaveable { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { BrowseScreenItem(vm, queryState, filtersState).invoke(this) }
        // The header item holds the retry button for a config failure.
        if (vm.configError) item { Text(tr("Places and departments could not be loaded.", "استان‌ها و دسته‌ها بارگیری نشد."), color = MaterialTheme.colorScheme.error) }
        items(vm.listings, key = { it.id }) { SavableProductItem(it, vm) }
        when {
            vm.loading -> item { Loading() }
            vm.listings.isEmpty() && vm.error != null -> item { EmptyState(tr("Listings could not be loaded.", "محصولات بارگیری نشد."), vm::refresh) }
            vm.listings.isEmpty() -> item { EmptyState(tr("No handmade pieces match this search.", "اثری با این جستجو پیدا نشد.")) }
            vm.hasMore -> item { OutlinedButton(vm::more, Modifier.fillMaxWidth()) { Text(tr("Show more", "نمایش بیشتر")) } }
        }
    }
    if (filtersState.value) BrowseFiltersDialog(vm) { filtersState.value = false }
    if (vm.browseMapOpen) {
        val places = vm.config?.places.orEmpty()
        MarketMapDialog(
            listings = vm.listings,
            center = places.firstOrNull { it.key == vm.filter.place }?.center.orEmpty(),
            place = vm.filter.place,
            onListing = vm::openListing,
            onDismiss = { vm.setBrowseMap(false) },
            places = places,
            onPlace = { vm.changeFilter(vm.filter.copy(place = it, query = queryState.value)) },
        )
    }
}

/** Price range and "with photos": the BrowseFilter fields that nothing else on the screen sets. */
@Composable
private fun BrowseFiltersDialog(vm: MarketplaceViewModel, onDismiss: () -> Unit) {
    var minimum by rememberSaveable { mutableStateOf(vm.filter.minimum) }
    var maximum by rememberSaveable { mutableStateOf(vm.filter.maximum) }
    var photos by rememberSaveable { mutableStateOf(vm.filter.photos) }
    // browsePrice empties anything that is not a whole amount in range, so such text is flagged
    // instead of being dropped silently.
    val minimumInvalid = minimum.isNotBlank() && browsePrice(minimum).isBlank()
    val maximumInvalid = maximum.isNotBlank() && browsePrice(maximum).isBlank()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Filters", "فیلترها")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(minimum, { minimum = it }, label = { Text(tr("Price from (toman)", "قیمت از (تومان)")) }, isError = minimumInvalid, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                OutlinedTextField(maximum, { maximum = it }, label = { Text(tr("Price to (toman)", "قیمت تا (تومان)")) }, isError = maximumInvalid, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                if (minimumInvalid || maximumInvalid) Text(tr("Enter prices as whole numbers in toman.", "قیمت را به صورت عدد صحیح به تومان وارد کنید."), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                Row(Modifier.fillMaxWidth().toggleable(photos, role = Role.Checkbox) { photos = it }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(photos, null)
                    Text(tr("Only listings with photos", "فقط محصولات دارای عکس"))
                }
            }
        },
        confirmButton = {
            TextButton({ vm.changeFilter(vm.filter.copy(minimum = browsePrice(minimum), maximum = browsePrice(maximum), photos = photos)); onDismiss() }, enabled = !minimumInvalid && !maximumInvalid) { Text(tr("Apply filters", "اعمال فیلترها")) }
        },
        dismissButton = {
            TextButton({ vm.changeFilter(vm.filter.copy(minimum = "", maximum = "", photos = false)); onDismiss() }) { Text(tr("Clear filters", "حذف فیلترها")) }
        },
    )
}

/** The filters button's label, counting the filters that are set. */
@Composable
fun SavedBrowseFiltersButtonContent(vm: MarketplaceViewModel) {
    val count = listOf(vm.filter.minimum.isNotBlank(), vm.filter.maximum.isNotBlank(), vm.filter.photos).count { it }
    Text(if (count == 0) tr("Filters", "فیلترها") else tr("Filters ($count)", "فیلترها ($count)"))
}

@Composable
fun BrowseOptionLabel(option: MarketOption) {
    Text(option.label, style = contentTextStyle(option.label, LocalTextStyle.current), maxLines = 1)
}

@Composable
fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label, maxLines = 1) })
}

/** Saved listings, shown like the browse results. */
@Composable
fun ListingFeed(listings: List<MarketListing>, vm: MarketplaceViewModel, empty: String) {
    if (listings.isEmpty()) { EmptyState(empty); return }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        items(listings, key = { it.id }) { SavableProductItem(it, vm) }
    }
}

private fun MarketplaceViewModel.placeLabel(key: String) = config?.places?.firstOrNull { it.key == key }?.label ?: key

private fun MarketplaceViewModel.departmentLabel(key: String) =
    config?.departments?.get("sales")?.firstOrNull { it.key == key }?.label ?: key

@Composable
private fun SavableProductItem(listing: MarketListing, vm: MarketplaceViewModel) {
    ProductItem(
        listing, { vm.openListing(listing.id) },
        place = listOf(vm.placeLabel(listing.place), listing.location).filter(String::isNotBlank).joinToString("، "),
        saved = vm.saved.any { it.id == listing.id },
        onSave = { vm.toggleSaved(listing) },
    )
}

/**
 * One listing as a card: a thumbnail row, or with full a wide photo and the start of the text.
 * The heart shows only when saved is given.
 */
@Composable
fun ProductItem(
    listing: MarketListing,
    onClick: () -> Unit,
    enabled: Boolean = true,
    full: Boolean = false,
    place: String = listing.location,
    saved: Boolean? = null,
    onSave: () -> Unit = {},
) {
    val photo = listing.images.firstOrNull()?.let(::marketImageUrl)
    val photoModifier = Modifier.background(MaterialTheme.colorScheme.surfaceVariant)
    Card(onClick, Modifier.fillMaxWidth(), enabled = enabled) {
        if (full) {
            AsyncImage(photo, listing.title, photoModifier.fillMaxWidth().aspectRatio(4f / 3f), contentScale = ContentScale.Crop)
            ProductText(listing, full, place, saved, onSave, Modifier.fillMaxWidth())
        } else Row(verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(photo, listing.title, photoModifier.size(96.dp), contentScale = ContentScale.Crop)
            ProductText(listing, full, place, saved, onSave, Modifier.weight(1f))
        }
    }
}

@Composable
private fun ProductText(listing: MarketListing, full: Boolean, place: String, saved: Boolean?, onSave: () -> Unit, modifier: Modifier) {
    Row(modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(listing.title, style = contentTextStyle(listing.title, MaterialTheme.typography.titleMedium), maxLines = 2)
            Text(listing.displayPrice, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            if (place.isNotBlank()) Text(place, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (full && listing.description.isNotBlank()) Text(listing.description, style = contentTextStyle(listing.description, MaterialTheme.typography.bodySmall), maxLines = 3)
        }
        if (saved != null) IconButton(onSave) { SavedIcon(saved) }
    }
}

@Composable
private fun SavedIcon(saved: Boolean, described: Boolean = true) {
    Icon(
        if (saved) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
        if (!described) null else if (saved) tr("Remove from saved", "حذف از ذخیره‌ها") else tr("Save", "ذخیره"),
        tint = if (saved) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** The opened listing: photos, price, text, place, date and the buyer's actions. */
@Composable
fun DetailScreen(vm: MarketplaceViewModel) {
    val listing = vm.detail
    if (listing == null) {
        if (vm.detailLoading) Loading()
        else EmptyState(
            if (vm.detailUnavailable) tr("This listing is no longer available.", "این محصول دیگر در دسترس نیست.")
            else tr("The listing could not be loaded.", "محصول بارگیری نشد."),
            vm::retryDetail,
        )
        return
    }
    val context = LocalContext.current
    var viewer by rememberSaveable(listing.id) { mutableIntStateOf(-1) }
    val images = listing.images
    val saved = vm.saved.any { it.id == listing.id }
    // The form opens only in the default browser; without one, the failure is shown instead.
    val contact = { kind: String ->
        runCatching { openSecureContactForm(context, kind, listing.id) }.onFailure {
            vm.error = tr("No browser is available to open the form.", "مرورگری برای باز کردن فرم پیدا نشد.")
        }
        Unit
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (images.isNotEmpty()) item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(images.size) { index ->
                    AsyncImage(
                        marketImageUrl(images[index]),
                        tr("${listing.title}, photo ${index + 1}", "${listing.title}، عکس ${index + 1}"),
                        Modifier.size(220.dp).clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceVariant).clickable { viewer = index },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(listing.title, style = contentTextStyle(listing.title, MaterialTheme.typography.headlineSmall), fontWeight = FontWeight.Bold)
                Text(listing.displayPrice, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                Text(
                    listOf(vm.placeLabel(listing.place), vm.departmentLabel(listing.department), listing.location).filter(String::isNotBlank).joinToString(" · "),
                    style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                marketplaceDateTime(listing.raw.text("created_at")).takeIf(String::isNotBlank)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
        item { Text(listing.description, style = contentTextStyle(listing.description, MaterialTheme.typography.bodyLarge)) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ vm.openMessages(itemId = listing.id) }, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text(tr("Message the seller", "پیام به فروشنده")) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton({ vm.toggleSaved(listing) }, Modifier.weight(1f)) {
                        SavedIcon(saved, described = false)
                        Text(if (saved) tr("Saved", "ذخیره شد") else tr("Save", "ذخیره"), Modifier.padding(start = 6.dp))
                    }
                    OutlinedButton({
                        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, publicListingUrl(listing))
                        runCatching { context.startActivity(Intent.createChooser(share, tr("Share this listing", "اشتراک‌گذاری این محصول"))) }
                    }, Modifier.weight(1f)) { Text(tr("Share", "اشتراک‌گذاری")) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton({ contact("seller") }, Modifier.weight(1f)) { Text(tr("Contact the seller", "تماس با فروشنده")) }
                    TextButton({ contact("report") }, Modifier.weight(1f)) { Text(tr("Report", "گزارش تخلف")) }
                }
            }
        }
    }
    if (viewer >= 0) ListingPhotoViewer(images, viewer, listing.title) { viewer = -1 }
}
