/*
 * Tests posting and managing handmade listings against the stub server. The forms are filled
 * through Compose semantics. The photo picker and camera are answered through Robolectric's
 * activity shadow, and the map dialog is read through shownMap. Some listings and shops are made
 * straight through MarketplaceApi and then opened on their owner screen by accepting the private
 * link that carries the management token. Mails, blocks and deletes are confirmed by waiting for
 * their lines in the stub server's log.
 */
package com.mironix.android

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.mironix.stub.MarketplaceStubServer
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Only the inquiry test sets a screen size; the others use Robolectric's default configuration.
 */
@RunWith(RobolectricTestRunner::class)
class PostTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @BeforeClass @JvmStatic fun server() { MarketplaceStubServer.start() }
    }

    /** Taps through the semantics action, so a control below the fold of a scrolling form is reached too. */
    private fun tap(text: String) { rule.shows(text); rule.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle() }
    private fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    /**
     * Matches only nodes with the Tab role, so a tab label that also appears on a button is not
     * picked.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    /**
     * Writes a 40×30 RGB image as JPEG into a new temp file.
     */
    private fun jpeg() = File.createTempFile("photo", ".jpg").apply { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", this) }
    /**
     * Waits up to 20 seconds for any log line starting with this text.
     */
    private fun logged(line: String) = rule.waitUntil(20_000) { MarketplaceStubServer.log.any { it.startsWith(line) } }

    /** A listing posted through the API, by the given account's session if any; returns its management token, title and id. */
    private fun listing(photos: Int = 1, place: String = "tehran", account: String? = null): Triple<String, String, String> = runBlocking {
        val title = "Bowl ${unique()}"
        // setAccountToken is called only when an account is given, so with no account the listing
        // is posted without a session.
        val data = MarketplaceApi().apply { account?.let { setAccountToken { it } } }.save(ListingDraft(title, "A handmade clay bowl.", "maker@example.com", "250000", "Town", place,
            department = "ceramics", photos = List(photos) { jpeg().path }, makerName = "Maker", materials = "Clay",
            shipping = "Post within Iran", returns = "Returns within 7 days", handmade = true))
        // The management token, title and item id from the response, in that order.
        Triple(data.text("managementToken"), title, data.text("item_id"))
    }

    /** Signs in a new maker "@<name>" with a shop and taps Post; returns the name. */
    private fun postAsMakerWithAShop(): String {
        val name = unique(); val token = account(name)
        // The shop is saved before sign-in, so the new-post form can take its name as the maker
        // name.
        runBlocking { MarketplaceApi().apply { setAccountToken { token } }.saveShop(jsonObject("name" to "Shop $name", "about" to "Handmade pottery story.", "province" to "tehran")) }
        rule.signIn("@$name", "secret-pass")
        rule.click(tr("Post", "ثبت محصول"))
        return name
    }

    private fun openOwner(token: String) {
        // Accepting the private link that carries the management token opens the owner screen.
        rule.ui { rule.vm.acceptLink("https://marketplace.example/tib/s/$token") }
        rule.waitUntil(20_000) { rule.vm.owner != null }
    }

    @Test
    fun signedInMakerWithAShopPostsAListingWithAGalleryPhotoAndAPinAfterAValidationMessage() {
        val name = postAsMakerWithAShop()
        rule.shows(tr("Introduce your handmade product", "معرفی دست‌ساخته شما"))
        // The draft starts with the account's email and the shop name as maker name.
        assertEquals("$name@example.com" to "Shop $name", rule.vm.draft.email to rule.vm.draft.makerName)
        // Reviewing the empty form shows the title rule instead of the review screen.
        tap(tr("Review listing", "بررسی محصول"))
        rule.shows(tr("Use at least 3 characters for the title.", "عنوان باید حداقل ۳ حرف باشد."))
        type(tr("Product name", "نام محصول"), "Blue bowl $name")
        type(tr("Description", "توضیحات"), "A wheel-thrown blue bowl.")
        // The price is typed in Persian digits with a Persian thousands separator; check 470 shows
        // it is stored as "350000".
        type(tr("Price", "قیمت"), "۳۵۰٬۰۰۰")
        type(tr("Materials, techniques, production", "جنس، روش ساخت و تولید"), "Clay, glaze")
        type(tr("Shipping or delivery terms", "شرایط ارسال یا تحویل"), "Post within three days")
        type(tr("Refund and return terms", "شرایط بازگشت و بازگردانی وجه"), "Returns within seven days")
        tap(tr("Department", "دسته دست‌ساخته") + ": " + tr("Choose", "انتخاب کنید"))
        tap("سفال و سرامیک")
        rule.onAllNodes(isToggleable())[1].performSemanticsAction(SemanticsActions.OnClick)
        // The gallery answers the photo picker with one image.
        val photo = Uri.parse("content://media/picker/0/1")
        // Registering a stream for the content Uri lets the app read the picked image as if the
        // gallery had it.
        shadowOf(rule.activity.contentResolver).registerInputStream(photo, FileInputStream(jpeg()))
        tap(tr("Gallery", "گالری"))
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        // The result that comes back carries the picked Uri as its data.
        rule.ui { shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo)) }
        rule.shows(tr("Photos (1/8)", "عکس‌ها (1/۸)"))
        // The pin: the province centre inside the loaded tehran boundary.
        tap(tr("Add map location (optional)", "افزودن موقعیت روی نقشه (اختیاری)"))
        // Province center becomes enabled once the province boundary has loaded.
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(tr("Province center", "مرکز استان")) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // An address search pins its result; a later tap on the map wins, and the search runs again only once the query changes.
        val searches = { MarketplaceStubServer.log.count { it.startsWith("POST /api/geocode") } }
        // Geocode requests are counted from here, so the check below can show exactly one search.
        val before = searches()
        // Waits until the map holds exactly one marker, at the point the search for Tajrish
        // returns.
        val pinnedAtTajrish = { rule.waitUntil(20_000) { rule.shownMap()?.getMarkers()?.map { it.position } == listOf(LatLng(35.8045, 51.4344)) } }
        type(tr("Search address", "جستجوی آدرس"), "Tajrish")
        pinnedAtTajrish()
        // A tap on the map moves the pin off the searched point.
        rule.ui { rule.shownMap()!!.performMapClick(LatLng(35.7, 51.0)) }
        // Past the search's one-second pause, with time for a request it would make to return.
        rule.mainClock.advanceTimeBy(2_000); Thread.sleep(1_000); rule.waitForIdle()
        // The map tap ran no second search, and the single marker stays where the map was tapped.
        assertEquals(before + 1 to listOf(LatLng(35.7, 51.0)), searches() to rule.shownMap()!!.getMarkers().map { it.position })
        // A changed query runs the search again and re-pins its result.
        type(tr("Search address", "جستجوی آدرس"), "Tajrish square")
        pinnedAtTajrish()
        tap(tr("Province center", "مرکز استان"))
        tap(tr("Use this location", "استفاده از این موقعیت"))
        rule.shows(tr("Change map location", "تغییر موقعیت روی نقشه"))
        // Province center replaces the searched pin with (35.6, 51.75).
        assertEquals(LatLng(35.6, 51.75), parsePin(rule.vm.draft.pin))
        tap(tr("Review listing", "بررسی محصول"))
        rule.shows(tr("Review before submitting", "پیش از ثبت محصول را بررسی کنید"))
        tap(tr("Submit for review", "ثبت برای بررسی"))
        rule.waitUntil(20_000) { rule.vm.screen == "owner" && rule.vm.owner != null }
        rule.shows("Blue bowl $name")
        val owner = rule.vm.owner!!
        // The stored price has no separators, the pin is written with six decimals, and
        // publishing_flag is "0".
        assertEquals(listOf("350000", "35.600000,51.750000", "0"), listOf("price", "LatLng", "publishing_flag").map { owner.listing.raw.text(it) })
        assertEquals(1, owner.images.size)
        // The newly sent listing heads the locally managed list.
        assertEquals(owner.listing.id, rule.vm.managed.first().id)
        logged("mail $name@example.com confirm ")
        // The new-post draft is cleared once the listing is sent.
        assertEquals("", MarketplaceStore(rule.activity).read("draft")?.let { ListingDraft.parse(it).title }.orEmpty())
    }

    @Test
    fun cameraCaptureIsAddedToTheDraft() {
        postAsMakerWithAShop()
        tap(tr("Camera", "دوربین"))
        // The camera app writes its JPEG into the file behind the output Uri, then reports success.
        val camera = shadowOf(rule.activity).nextStartedActivityForResult.intent
        // The app asked for a capture through ACTION_IMAGE_CAPTURE.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // This typed getParcelableExtra overload exists only from API 33.
        val output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The file is written under cacheDir/camera with the output Uri's last segment as its
        // name.
        jpeg().copyTo(File(rule.activity.cacheDir, "camera/" + output.lastPathSegment), overwrite = true)
        // The result intent is empty, so the app must read the photo from the output Uri it
        // supplied.
        rule.ui { shadowOf(rule.activity).receiveResult(camera, Activity.RESULT_OK, Intent()) }
        rule.shows(tr("Photos (1/8)", "عکس‌ها (1/۸)"))
        assertEquals(1, rule.vm.draft.photos.size)
    }

    @Test
    fun manageTabListsAnOpenedListingOpensItAndForgetsIt() {
        // The listing is made through the API, not on this device.
        val (token, title) = listing()
        // Opening it by its link is enough to add it to My listings.
        openOwner(token)
        tab(tr("My listings", "محصولات من"))
        rule.shows(title)
        tap(tr("Manage", "مدیریت"))
        rule.waitUntil(20_000) { rule.vm.screen == "owner" && rule.vm.owner != null }
        tab(tr("My listings", "محصولات من"))
        tap(tr("Forget on this device", "حذف از این دستگاه"))
        rule.shows(tr("Listings you post appear here", "محصولاتی که ثبت می‌کنید"))
        // The store's managed list is empty after Forget.
        assertEquals(emptyList<ManagedListing>(), MarketplaceStore(rule.activity).managed())
    }

    /** The owner, signed in, on a phone-size screen. */
    @Test @Config(qualifiers = "w411dp-h891dp")
    fun ownerRepliesToAndBlocksAnInquiryCopiesThePrivateLinkAndDeletesAfterConfirming() {
        // The owner is signed in before posting, so the listing belongs to this account.
        val name = unique(); val session = account(name)
        rule.signIn("@$name", "secret-pass")
        val (token, title, id) = listing(place = "gilan", account = session)
        val api = MarketplaceApi()
        // Sends a public inquiry with no session, from an email unique to this item.
        val ask = { runBlocking { api.post("api/listings/$id/inquiries", jsonObject("name" to "Sara", "email" to "sara.$id@example.com", "body" to "Is it blue?")) } }
        // The listing is confirmed through its management link before the first inquiry is sent.
        runBlocking { api.get("api/client-listings/$token/confirm") }; ask()
        openOwner(token)
        rule.shows(title); rule.shows("Is it blue?")
        tap(tr("Reply", "پاسخ دادن"))
        type(tr("Your reply", "پاسخ شما"), "Yes, deep blue.")
        tap(tr("Send", "ارسال"))
        rule.shows(tr("Your reply: ", "پاسخ شما: ") + "Yes, deep blue.")
        logged("mail sara.$id@example.com reply item $id")
        tap(tr("Block sender", "مسدود کردن"))
        // The confirm dialog's Block button.
        tap(tr("Block", "مسدود شود"))
        logged("blocked sara.$id@example.com item $id")
        // Once the sender is blocked, a repeated inquiry from that email is refused with 403.
        assertEquals(403, (runCatching(ask).exceptionOrNull() as MarketplaceFailure).status)
        tap(tr("Copy private link", "کپی لینک خصوصی"))
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)!!
        // The copied link carries the management token.
        assertEquals("https://marketplace.example/tib/s/$token", clipboard.primaryClip!!.getItemAt(0).text)
        tap(tr("Delete", "حذف"))
        rule.shows(tr("Delete this listing?", "این محصول حذف شود؟"))
        tap(tr("Delete listing", "حذف محصول"))
        logged("deleted $id")
        rule.shows(tr("Listing deleted.", "محصول حذف شد."))
        // Once deleted, the owner's listing data reports client_deleted as "true" and Edit is
        // disabled.
        rule.waitUntil(20_000) { rule.vm.owner?.listing?.raw?.text("client_deleted") == "true" }
        rule.onNodeWithText(tr("Edit", "ویرایش")).assertIsNotEnabled()
    }

    @Test
    fun editOpensTheFormWithExistingPhotosRemovesOneAndSaves() {
        // The listing starts with two photos, stored as photo1 and photo2.
        val (token, title) = listing(photos = 2)
        openOwner(token)
        tap(tr("Edit", "ویرایش"))
        rule.shows(tr("Edit listing", "ویرایش محصول"))
        rule.shows(tr("Photos (2/8)", "عکس‌ها (2/۸)"))
        // The first Remove button removes photo1.
        tap(tr("Remove", "حذف"))
        rule.shows(tr("Photos (1/8)", "عکس‌ها (1/۸)"))
        type(tr("Product name", "نام محصول"), "$title v2")
        tap(tr("Review changes", "بررسی تغییرات"))
        tap(tr("Submit for review", "ثبت برای بررسی"))
        rule.waitUntil(20_000) { rule.vm.screen == "owner" && rule.vm.owner?.listing?.title == "$title v2" }
        // Only photo2 is left after saving.
        assertEquals(listOf("photo2"), rule.vm.owner!!.images.map { it.text("field") })
        rule.shows(tr("Changes saved.", "تغییرات ذخیره شد."))
    }

    @Test
    fun myShopOpensForAMakerWithoutAShopSavesAndPreviews() {
        val name = unique(); account(name)
        rule.signIn("@$name", "secret-pass")
        // Posting without a shop sends the maker to set one up first.
        rule.click(tr("Post", "ثبت محصول"))
        rule.waitUntil(20_000) { rule.vm.screen == "my-shop" && !rule.vm.shopLoading }
        type(tr("Shop name *", "نام فروشگاه *"), "Studio $name")
        type(tr("Your story *", "داستان شما *"), "Hand-built ceramics since 2010.")
        type(tr("Latest shop note", "آخرین خبر از فروشگاه"), "New glazes this week")
        tap(tr("Save shop", "ذخیره فروشگاه"))
        rule.shows(tr("Shop saved.", "فروشگاه ذخیره شد."))
        tap(tr("Preview shop", "مشاهده فروشگاه"))
        rule.waitUntil(20_000) { rule.vm.screen == "shop" && rule.vm.publicShop != null }
        rule.shows("Studio $name"); rule.shows("New glazes this week")
        // The slug equals the username without its "@".
        assertEquals(name, rule.vm.publicShop!!.text("slug"))
    }
}
