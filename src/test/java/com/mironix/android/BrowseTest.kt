/*
 * Robolectric UI tests that drive MainActivity against MarketplaceStubServer, which is started
 * once for the class. Each test waits on MarketplaceViewModel fields such as loading, listings,
 * filter, detail, screen and shop state through until, which polls for up to 20 seconds. The tests
 * act on the screen by text or content description. They cover browse paging and filters, map
 * pins, the detail screen with photos, sharing, contact and saving, a fixed-zoom image and a maker
 * shop.
 */
package com.mironix.android

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pinch
import androidx.lifecycle.ViewModelProvider
import com.mironix.stub.MarketplaceStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @BeforeClass @JvmStatic fun server() { MarketplaceStubServer.start() }
    }

    /**
     * Read fresh on each use, so after viewModelStore is cleared it returns the view model created
     * for the recreated activity.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MarketplaceViewModel::class.java]

    private fun until(condition: () -> Boolean) = rule.waitUntil(20_000, condition)
    private fun shows(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Retries the scroll until the node exists, since rows may still be loading when this is
     * called.
     */
    private fun seeInList(text: String) = until { runCatching { list().performScrollToNode(hasText(text, substring = true)) }.isSuccess }
    private fun loaded() = until { !vm.loading && vm.listings.isNotEmpty() }
    /**
     * The first scrollable node on screen is taken as the list.
     */
    private fun list() = rule.onAllNodes(hasScrollToNodeAction())[0]
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun clickInList(text: String) { list().performScrollToNode(hasText(text)); click(text) }
    /**
     * Finds the editable field whose text contains the label and replaces its whole content.
     */
    private fun field(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextReplacement(value)

    @Test
    fun browsePagesWithMoreAndFiltersByDepartmentQueryPriceAndPlace() {
        loaded()
        assertEquals(20, vm.listings.size)
        // The first page is full at 20 rows, and every row is in tehran.
        assertTrue(vm.hasMore && vm.listings.all { it.place == "tehran" })
        clickInList(tr("Show more", "نمایش بیشتر"))
        until { !vm.loading && vm.listings.size > 20 }
        // The list size equals the number of distinct ids, so the added page brought no
        // duplicates.
        assertEquals(vm.listings.size, vm.listings.map { it.id }.toSet().size)

        list().performScrollToIndex(0)
        click("زیورآلات")
        // Tapping that department label sets the filter's department key to jewelry.
        until { vm.filter.department == "jewelry" && !vm.loading }
        assertTrue(vm.listings.isNotEmpty() && vm.listings.all { it.department == "jewelry" })
        field(tr("Search handmade", "جست‌وجوی آثار"), "فیروزه 4")
        click(tr("Use", "اعمال"))
        until { vm.filter.query == "فیروزه 4" && !vm.loading && vm.listings.isNotEmpty() }
        assertTrue(vm.listings.all { "فیروزه 4" in it.title })

        // Prices follow browsePrice: Persian digits and separators are read, anything else blocks Apply.
        click(tr("Filters", "فیلترها"))
        // A letter in the price keeps Apply filters disabled. Clearing the field and entering a
        // Persian figure enables it again.
        field(tr("Price to", "قیمت تا"), "12a")
        rule.onNodeWithText(tr("Apply filters", "اعمال فیلترها")).assertIsNotEnabled()
        field(tr("Price to", "قیمت تا"), "")
        field(tr("Price from", "قیمت از"), "۱٬۵۶۰٬۰۰۰")
        rule.onNodeWithText(tr("Apply filters", "اعمال فیلترها")).assertIsEnabled().performClick()
        // The Persian figure with separators is stored as plain digits: ۱٬۵۶۰٬۰۰۰ becomes 1560000.
        until { vm.filter.minimum == "1560000" && !vm.loading }
        assertTrue(vm.listings.isNotEmpty() && vm.listings.all { (it.raw.text("price").toLong()) >= 1_560_000 && "فیروزه 4" in it.title })
        // The button label counts one active filter once the minimum price is set.
        shows(tr("Filters (1)", "فیلترها (1)"))

        click(tr("State: Tehran", "استان: تهران"))
        click("اصفهان")
        until { vm.filter.place == "isfahan" && !vm.loading }
        // Isfahan with the earlier department, query and price has no match, so the empty message
        // shows.
        seeInList(tr("No handmade pieces match this search.", "اثری با این جستجو پیدا نشد."))
        // The browse address uses its own query names: department appears as subcategory, minimum
        // appears as priceFrom, and q is encoded.
        assertEquals(
            "https://marketplace.example/shop?province=isfahan&subcategory=jewelry&q=${android.net.Uri.encode("فیروزه 4")}&priceFrom=1560000",
            vm.browseUrl,
        )
    }

    @Test
    fun mapShowsTheListingsAsPinsChangesPlaceAndOpensAPinsListing() {
        loaded()
        click(tr("Browse by distance on map", "جستجو بر اساس فاصله روی نقشه"))
        // Only listings whose pin parses get a marker, and each marker's snippet is the listing
        // id.
        val pinned = vm.listings.filter { parsePin(it.pin) != null }.map { it.id.toString() }.toSet()
        until { rule.shownMap()?.getMarkers()?.map { it.snippet }?.toSet() == pinned }
        assertTrue(pinned.size > 10)

        click("اصفهان")
        until { vm.filter.place == "isfahan" && !vm.loading && vm.listings.isNotEmpty() }
        until { rule.shownMap()?.getMarkers()?.map { it.snippet }?.toSet() == vm.listings.map { it.id.toString() }.toSet() }
        val listing = vm.listings.last()
        val map = rule.shownMap()!!
        // Calls the info-window listener directly on the UI thread, for the marker titled like the
        // last listing.
        rule.runOnUiThread { map.getOnInfoWindowClickListener()!!.onInfoWindowClick(map.getMarkers().first { it.title == listing.title }) }
        until { vm.detail?.id == listing.id }
        assertEquals("detail", vm.screen)
        seeInList(listing.title)
    }

    @Test
    fun detailShowsPhotosSharesAndSavesAcrossRecreation() {
        loaded()
        val listing = vm.listings.first { it.images.size == 2 }
        clickInList(listing.title)
        until { vm.detail?.id == listing.id }
        seeInList(listing.displayPrice)

        // Tapping the second thumbnail opens the viewer at photo 2 of 2, and Close then hides it.
        rule.onNodeWithContentDescription(tr("${listing.title}, photo 2", "${listing.title}، عکس 2")).performScrollTo().performClick()
        shows(tr("Photo 2 of 2", "عکس 2 از 2"))
        rule.onNodeWithText("Close").performClick()
        until { rule.onAllNodesWithText(tr("Photo 2 of 2", "عکس 2 از 2")).fetchSemanticsNodes().isEmpty() }

        clickInList(tr("Share", "اشتراک‌گذاری"))
        // The share chooser wraps the send intent, whose text is the listing's product link.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals("https://marketplace.example/products/${listing.id}",
            chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        // No default browser here: the contact form reports it instead of opening elsewhere.
        clickInList(tr("Contact the seller", "تماس با فروشنده"))
        shows(tr("No browser is available", "مرورگری برای باز کردن فرم"))

        clickInList(tr("Save", "ذخیره"))
        until { vm.saved.map { it.id } == listOf(listing.id) }
        // A new view model after recreation reads the saved listings back from the store.
        rule.runOnUiThread { rule.activity.viewModelStore.clear() }
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText(tr("Saved", "ذخیره‌ها")).performClick()
        seeInList(listing.title)
        rule.onNodeWithContentDescription(tr("Remove from saved", "حذف از ذخیره‌ها")).performClick()
        // Removing the only saved entry leaves the empty hint.
        shows(tr("Save listings using the heart", "محصولات را با دکمه قلب ذخیره کنید"))

        // A link to an id the stub lacks opens detail as unavailable, and retrying leaves it
        // unavailable once loading ends.
        rule.runOnUiThread { vm.acceptLink("https://marketplace.example/products/9999") }
        shows(tr("This listing is no longer available.", "این محصول دیگر در دسترس نیست."))
        rule.onNodeWithText(tr("Try again", "تلاش دوباره")).performClick()
        until { !vm.detailLoading && vm.detailUnavailable }
    }

    @Test
    fun aPhotoShownAsNotZoomableIgnoresAPinch() {
        rule.runOnUiThread { rule.activity.setContent { ZoomableListingImage("photo.jpg", "Photo", Modifier.fillMaxSize(), zoomable = false) } }
        val photo = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.StateDescription))
        // An outward pinch on a non-zoomable image leaves the state description at 100 percent.
        photo.performTouchInput { pinch(center - Offset(20f, 0f), center + Offset(20f, 0f), centerLeft, centerRight) }
        photo.assert(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, tr("Zoom 100%", "بزرگ\u200cنمایی 100٪")))
    }

    @Test
    fun makerShopPagesAndOpensAProduct() {
        loaded()
        rule.runOnUiThread { vm.acceptLink("https://marketplace.example/shops/golestan") }
        until { vm.screen == "shop" && !vm.shopLoading && vm.shopProducts.isNotEmpty() }
        shows("کارگاه گلستان")
        // The first shop page has 24 products, and loading more adds rows with no repeated ids.
        assertEquals(24, vm.shopProducts.size)
        clickInList(tr("Load more products", "نمایش محصولات بیشتر"))
        until { !vm.shopLoading && vm.shopProducts.size > 24 }
        assertEquals(vm.shopProducts.size, vm.shopProducts.map { it.id }.toSet().size)
        val product = vm.shopProducts.last()
        clickInList(product.title)
        until { vm.detail?.id == product.id }
        assertEquals("detail", vm.screen)
    }
}
