/*
 * Runs MarketplaceApi against MarketplaceStubServer, which is started before each test. The tests
 * cover listing pages and filters, a 404, posting, editing and deleting by management token, and
 * account login and logout. The failure helper expects its block to throw and casts the error to
 * MarketplaceFailure, so a test can check its status.
 */
package com.mironix.android

import com.mironix.stub.MarketplaceStubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MarketplaceApi against the stub server, one test per endpoint family. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val api = MarketplaceApi()

    @Before fun server() { MarketplaceStubServer.start() }

    /**
     * If the block succeeds, casting the null exception fails, so a call that should have failed
     * also fails the test.
     */
    private fun failure(block: suspend () -> Unit) =
        runCatching { runBlocking { block() } }.exceptionOrNull() as MarketplaceFailure

    @Test fun listingsAreFilteredAndPaged() = runBlocking {
        val filter = BrowseFilter("tehran", "sales")
        val first = api.listings(filter, 0)
        val second = api.listings(filter, first.size)
        assertEquals(20, first.size)
        // The second page starts at offset 20, which is first.size. It must hold 1 to 19 rows,
        // with no id from the first page.
        assertTrue(second.size in 1..19 && second.none { row -> first.any { it.id == row.id } })
        // Persian digits and separators in the price, with photos only.
        val narrow = api.listings(filter.copy(department = "ceramics", minimum = "۲۰۰٬۰۰۰", photos = true), 0)
        assertTrue(narrow.isNotEmpty())
        assertTrue(narrow.all { it.place == "tehran" && it.department == "ceramics" && it.images.isNotEmpty() && it.raw.text("price").toLong() >= 200_000 })
        // Id 999999 has no listing, so the snapshot map holds only the first id rather than
        // failing.
        assertEquals(setOf(first[0].id), api.listingSnapshots(listOf(first[0].id, 999_999)).keys)
    }

    @Test fun unknownListingFailsWith404() {
        assertEquals(404, failure { api.detail(999_999) }.status)
    }

    @Test fun postedListingIsEditedAndDeletedByToken() = runBlocking {
        // A temp file with a .jpg name, which save() sends as image/jpeg under photos.
        fun photo() = File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -39)) }.path
        val draft = ListingDraft(
            title = "Clay bowl", description = "A handmade clay bowl", email = "maker@example.com", price = "250000",
            place = "isfahan", department = "ceramics", makerName = "Tester", materials = "Clay",
            shipping = "Post within 3 days", returns = "Returns within 7 days", handmade = true, photos = listOf(photo()),
        )
        val saved = api.save(draft)
        val token = saved.text("managementToken")
        assertEquals("sent", saved.text("email_status"))
        assertTrue(MarketplaceStubServer.log.any { it.startsWith("mail maker@example.com confirm") && it.endsWith(token) })
        val owner = api.owner(token)
        assertEquals(saved.text("item_id").toLong(), owner.listing.id)
        // Unconfirmed listings stay private.
        assertEquals(404, failure { api.detail(owner.listing.id) }.status)
        val first = owner.images.single().text("field")
        // The one server photo is in both existing and removed, so save() sends its field as
        // removed. With one new photo added, the listing ends with one image whose field differs
        // from the old one.
        api.save(draft.copy(title = "Clay bowl, blue", token = token, photos = listOf(photo()), existing = owner.images, removed = setOf(first)))
        val edited = api.owner(token)
        assertEquals("Clay bowl, blue", edited.listing.title)
        assertTrue(edited.images.size == 1 && edited.images[0].text("field") != first)
        api.delete(token)
        // After delete, the owner view is still served by token, with client_deleted set to true.
        assertEquals("true", api.owner(token).listing.raw.text("client_deleted"))
    }

    /**
     * Login goes through chat with no token, and setAccountToken then makes get() send that token
     * as bearer. After the session is deleted, the same token gets 401.
     */
    @Test fun accountTokenIsSentAndRejectedAfterLogout() = runBlocking {
        assertEquals(401, failure { api.chat("session", "0".repeat(64)) }.status)
        val token = api.chat("auth/login", "", jsonObject("username" to "@golestan", "password" to "seller-pass")).text("token")
        api.setAccountToken { token }
        assertEquals("golestan", api.get("api/my-shop").obj("shop").text("slug"))
        api.chat("session", token, method = "DELETE")
        assertEquals(401, failure { api.get("api/my-shop") }.status)
    }
}
