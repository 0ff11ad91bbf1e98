/*
 * Two Compose screens that render marketplace shop state held in MarketplaceViewModel and send
 * user actions back to it. MyShopScreen lets the signed-in maker edit their own shop from the JSON
 * in shopData and save it through saveMyShop. MakerShopScreen lists a public shop from publicShop
 * and shopProducts, with a button that fetches more products while shopMore is set. Only
 * MyShopScreen keeps local state: its four edit fields, which it seeds from the loaded JSON.
 */
package com.mironix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MyShopScreen(vm: MarketplaceViewModel) {
    val data = vm.shopData
    // Loading is checked before data, so a reload shows the spinner even while old shop data is
    // still present.
    if (vm.shopLoading) { Loading(); return }
    // When nothing is loaded, the empty state's action calls openMyShop again to retry.
    if (data == null) { EmptyState(tr("Sign in and reload your shop.", "وارد حساب شوید و فروشگاه را دوباره بارگیری کنید."), vm::openMyShop); return }
    val shop = obj(data, "shop")
    // Keying on data.toString() resets the field to the server value whenever the shop JSON
    // changes. Otherwise edits survive recomposition and configuration changes.
    val name = rememberSaveable(data.toString()) { mutableStateOf(text(shop, "name")) }
    val about = rememberSaveable(data.toString()) { mutableStateOf(text(shop, "about")) }
    // Province falls back to Brand.defaultPlace when the shop has no value for it.
    val province = rememberSaveable(data.toString()) { mutableStateOf(text(shop, "province", Brand.defaultPlace)) }
    val announcement = rememberSaveable(data.toString()) { mutableStateOf(text(shop, "announcement")) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(tr("My shop", "فروشگاه من"), style = MaterialTheme.typography.headlineSmall)
        Text(tr("Your handmade marketplace. Tell your story and bring your products together in your own shop.", "بازار دست‌ساخته‌های شما؛ داستان خود را بگویید و دست‌ساخته‌هایتان را در فروشگاه خودتان کنار هم قرار دهید."))
        // An edit past the limit is rejected whole, not truncated. Pasting text that would make
        // the name 85 characters leaves the old name unchanged. The about (2000) and announcement
        // (300) fields follow the same rule.
        OutlinedTextField(name.value, { if (it.length <= 80) name.value = it }, label = { Text(tr("Shop name *", "نام فروشگاه *")) }, enabled = !vm.busy, modifier = Modifier.fillMaxWidth())
        // The region picker appears only after config has loaded. Until then, province keeps its
        // loaded or default value.
        vm.config?.let { OptionPicker(tr("Region", "استان سازنده"), province.value, it.places, !vm.busy) { province.value = it } }
        OutlinedTextField(about.value, { if (it.length <= 2000) about.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy, minLines = 4, label = { Text(tr("Your story *", "داستان شما *")) })
        OutlinedTextField(announcement.value, { if (it.length <= 300) announcement.value = it }, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text(tr("Latest shop note", "آخرین خبر از فروشگاه")) })
        // Save needs a trimmed name of at least 2 characters and a trimmed story of at least 10.
        // For example, " a " trims to 1 character and keeps the button disabled. The untrimmed
        // values are sent.
        Button(onClick = { vm.saveMyShop(jsonObject("name" to name.value, "about" to about.value, "province" to province.value, "announcement" to announcement.value)) }, enabled = !vm.busy && name.value.trim().length >= 2 && about.value.trim().length >= 10) { Text(tr("Save shop", "ذخیره فروشگاه")) }
        // Preview, add-product and the product list appear only when the shop JSON has a non-blank
        // slug.
        text(shop, "slug").takeIf(String::isNotBlank)?.let { slug ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton({ vm.openShop(slug) }) { Text(tr("Preview shop", "مشاهده فروشگاه")) }
                TextButton(vm::newPost) { Text(tr("Add product", "افزودن محصول")) }
            }
            Text(tr("My products", "محصولات من"), style = MaterialTheme.typography.titleLarge)
            // Each product button passes that row's "encryption" field to openOwner.
            rows(data, "products").forEach { TextButton({ vm.openOwner(text(it, "encryption")) }) { Text(text(it, "title")) } }
        }
    }
}

@Composable
fun MakerShopScreen(vm: MarketplaceViewModel) {
    // The profile card, spinner and product items are added independently, so products can render
    // while profile is still null.
    val profile = vm.publicShop
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (profile != null) item {
            Card { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text(profile, "name"), style = MaterialTheme.typography.headlineSmall)
                Text(tr("Region: ${text(profile, "province")}", "استان: ${text(profile, "province")}"), style = MaterialTheme.typography.bodySmall)
                Text(text(profile, "about"))
                text(profile, "announcement").takeIf(String::isNotBlank)?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            } }
        }
        if (vm.shopLoading) item { Loading() }
        // Product ids serve as LazyColumn keys, so they must be unique within shopProducts.
        items(vm.shopProducts, key = { it.id }) { product ->
            ProductItem(product, { vm.openListing(product.id) }, enabled = !vm.busy, full = true)
        }
        // The empty message shows only after loading has finished with zero products.
        if (!vm.shopLoading && vm.shopProducts.isEmpty()) item { EmptyState(tr("No products are listed yet.", "هنوز محصولی در این فروشگاه ثبت نشده است.")) }
        // Load-more needs the profile because the slug comes from it. It calls openShop with that
        // slug and true, and shows a spinner while busy.
        if (vm.shopMore && profile != null) item {
            OutlinedButton({ vm.openShop(text(profile, "slug"), true) }, enabled = !vm.busy, modifier = Modifier.fillMaxWidth()) {
                if (vm.busy) CircularProgressIndicator() else Text(tr("Load more products", "نمایش محصولات بیشتر"))
            }
        }
    }
}
