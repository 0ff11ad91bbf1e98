/*
 * Draws the header and filter controls at the top of the marketplace browse list. It reads the
 * view model's config and current filter and changes them only through changeFilter. What the user
 * types lives in queryState and reaches the filter only when an action commits it: Use, a place or
 * department pick, sharing, saved filters or the location button. Two actions leave this block:
 * one sets the caller's filtersState flag to true, and others call setBrowseMap(true).
 */
package com.mironix.android

import android.content.Intent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the view model and two states that the caller owns. queryState buffers the search text
 * between commits, and filtersState is set to true to ask the caller to show saved filters.
 */
internal class BrowseScreenItem(
    private val vm: MarketplaceViewModel,
    private val queryState: MutableState<String>,
    private val filtersState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(
            tr("Made by special people", "ساخته دست آدم‌های خاص"),
            style = MaterialTheme.typography.headlineSmall.copy(
                fontSize = 22.sp,
                lineHeight = 34.sp,
            ),
            fontWeight = FontWeight.Bold,
        )

        Text(
            tr(
                "Meet makers. Find handmade treasures. Arrange purchases in messages.",
                "داستان دست‌ها را کشف کنید؛ از هنرمند بخرید و سفارش را در پیام‌ها هماهنگ کنید.",
            ),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(12.dp))

        // The state picker appears only once config is loaded. Picking a place also commits the
        // typed query, so neither edit is lost.
        vm.config?.let { config ->
            val onSelectPlace = remember(vm, queryState) {
                { place: String -> vm.changeFilter(vm.filter.copy(place = place, query = queryState.value)) }
            }
            OptionPicker(
                title = tr("State", "استان"),
                selected = vm.filter.place,
                options = config.places,
                onSelect = onSelectPlace,
            )
        }

        // Shown only while the config load has failed; tapping it calls loadConfig again.
        if (vm.configError) {
            val onRetry = remember<() -> Unit>(vm) { { vm.loadConfig() } }
            TextButton(onClick = onRetry) { androidx.compose.material3.Text(tr("Retry", "دوباره")) }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Typing changes only queryState, so the filter stays the same until something commits
            // it. The text style comes from contentTextStyle and depends on the current text.
            OutlinedTextField(
                value = queryState.value,
                onValueChange = { queryState.value = it },
                modifier = Modifier.weight(1f),
                label = { androidx.compose.material3.Text(tr("Search handmade pieces or stories", "جست‌وجوی آثار یا داستان‌ها")) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                textStyle = contentTextStyle(queryState.value, LocalTextStyle.current),
            )
            // Copies the filter with only the query replaced, so place and department stay as they
            // were.
            val onUseSearch = remember(vm, queryState) {
                { vm.changeFilter(vm.filter.copy(query = queryState.value)) }
            }
            TextButton(onClick = onUseSearch) { androidx.compose.material3.Text(tr("Use", "اعمال")) }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The first chip has an empty key and counts as selected when the filter's department
            // equals that key. The other chips come from the config's "sales" departments; with no
            // config or no such key, only the first chip is shown.
            val options = listOf(
                MarketOption("", tr("All handmade", "همه دست‌ساخته‌ها")),
            ) + (vm.config?.departments?.get("sales") ?: emptyList())
            // A chip click sets its department and commits the typed query in the same
            // changeFilter call.
            options.forEach { option ->
                FilterChip(
                    selected = vm.filter.department == option.key,
                    onClick = {
                        vm.changeFilter(vm.filter.copy(department = option.key, query = queryState.value))
                    },
                    label = { BrowseOptionLabel(option) },
                )
            }
        }

        val context = LocalContext.current
        // The callback is rebuilt when any of these keys change, so it always uses the current
        // context.
        val onShareSearch = remember<() -> Unit>(queryState, vm, item, context) {
            {
                // Commit the typed query first so the shared link reflects it.
                if (queryState.value != vm.filter.query) {
                    vm.changeFilter(vm.filter.copy(query = queryState.value))
                }
                // Sends browseUrl as plain text. It is read after the commit above, so a changed
                // query is already in the filter.
                val shareIntent = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, vm.browseUrl)
                // Any exception from startActivity is discarded, so if the chooser cannot start,
                // nothing happens on screen.
                runCatching {
                    context.startActivity(
                        Intent.createChooser(
                            shareIntent,
                            tr("Share this search", "اشتراک‌گذاری این جستجو"),
                        )
                    )
                }
            }
        }
        TextButton(onClick = onShareSearch) {
            androidx.compose.material3.Text(tr("Direct browse link", "لینک مستقیم جستجو"))
        }

        // Switches to map browsing without committing the typed query.
        val onOptionSelect = remember(vm) {
            { vm.setBrowseMap(true) }
        }
        TextButton(onClick = onOptionSelect) { androidx.compose.material3.Text(tr("Browse by distance on map", "جستجو بر اساس فاصله روی نقشه")) }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Commits a pending query before raising filtersState, so the saved-filters view sees
            // the search as typed.
            val onShowSaved = remember(queryState, vm) {
                {
                    if (queryState.value != vm.filter.query) {
                        vm.changeFilter(vm.filter.copy(query = queryState.value))
                    }
                    filtersState.value = true
                }
            }
            OutlinedButton(onClick = onShowSaved) {
                SavedBrowseFiltersButtonContent(vm)
            }
            // Calls the same setBrowseMap(true) as the distance button, but commits the typed
            // query first.
            val onPrivacy = remember(queryState, vm) {
                {
                    if (queryState.value != vm.filter.query) {
                        vm.changeFilter(vm.filter.copy(query = queryState.value))
                    }
                    vm.setBrowseMap(true)
                }
            }
            OutlinedButton(onClick = onPrivacy) { androidx.compose.material3.Text(tr("Set my map location", "تعیین محل خودم روی نقشه")) }
        }
    }
}
