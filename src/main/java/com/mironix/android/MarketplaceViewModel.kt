/*
 * Runs a marketplace app's screens. It holds Compose state for browsing, listing detail, saved
 * items, owner-managed listings, drafts and shops, and fills it through MarketplaceApi calls
 * launched in viewModelScope. The current screen is a string kept in SavedStateHandle together
 * with the tab, detail id, owner token and chat ids, so init can reopen detail or owner screens
 * after the state is restored. The browse filter, drafts, saved listings and managed listings are
 * written to MarketplaceStore. Deep links enter through acceptLink, and links that need config
 * wait in pending fields until loadConfig succeeds. monitorListings polls the visible screen every
 * 5 seconds, while revision counters, job cancellation and the busy flag keep stale or overlapping
 * results from replacing newer state.
 */
package com.mironix.android

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * The api is exposed and injectable, and the secondary constructor builds a default MarketplaceApi
 * so the view model can be created from only an Application and a SavedStateHandle.
 */
class MarketplaceViewModel(
    application: Application,
    private val state: SavedStateHandle,
    val api: MarketplaceApi,
) : AndroidViewModel(application) {
    constructor(application: Application, state: SavedStateHandle) : this(application, state, MarketplaceApi())

    private val store = MarketplaceStore(application)
    private var browseJob: Job? = null
    /**
     * Each fetch increments this counter. A fetch or browse sync publishes its results only if the
     * counter still equals the value it captured, so the newest browse request wins.
     */
    private var browseRevision = 0
    private var detailJob: Job? = null
    private var ownerJob: Job? = null
    /**
     * Count of browse listings loaded so far. It is the start of the next page and is lowered when
     * a listing is removed.
     */
    private var offset = 0
    /**
     * Browse link restored from saved state, or else from the store. It is applied only after
     * config loads, because browseDestination needs config.
     */
    private var pendingBrowseLink: String? = state["browse-url"] ?: store.read("browse-url")
    /**
     * Only acceptLink sets this, so a restored link updates the filter without switching tabs,
     * while a deep link also opens the browse tab.
     */
    private var pendingBrowseNavigation = false
    private var pendingPostLink: String? = null
    var screen by mutableStateOf(state["screen"] ?: "browse"); private set
    var tab by mutableStateOf(state["tab"] ?: "browse"); private set
    var shopData by mutableStateOf<JsonObject?>(null); private set
    var publicShop by mutableStateOf<JsonObject?>(null); private set
    var shopProducts by mutableStateOf<List<MarketListing>>(emptyList()); private set
    var shopOffset by mutableStateOf(0); private set
    var shopMore by mutableStateOf(false); private set
    var shopLoading by mutableStateOf(false); private set
    var config by mutableStateOf<MarketConfig?>(null); private set
    var browseMapOpen by mutableStateOf(state["browse-map"] ?: false); private set
    /**
     * Derived on each read from the filter and map flag, so it always matches the current browse
     * view.
     */
    val browseUrl: String get() = browseFilterUrl(filter, browseMapOpen)
    /**
     * Place comes from the store or Brand.defaultPlace, and the category starts as "sales".
     */
    var filter by mutableStateOf(BrowseFilter(store.read("place") ?: Brand.defaultPlace, "sales"))
    private set
    var listings by mutableStateOf(emptyList<MarketListing>()); private set
    var saved by mutableStateOf(store.saved()); private set
    var managed by mutableStateOf(store.managed()); private set
    var detail by mutableStateOf<MarketListing?>(null); private set
    var owner by mutableStateOf<OwnerListing?>(null); private set
    var chatItemId by mutableStateOf(state["chatItemId"] ?: 0L); private set
    var chatConversationId by mutableStateOf(state["chatConversationId"] ?: ""); private set
    var ownerToken by mutableStateOf(state["ownerToken"] ?: ""); private set
    /**
     * A restored "edit" screen reloads the edit draft. Any other screen reloads the new-post
     * draft.
     */
    var draft by mutableStateOf(ListingDraft.parse(
        store.read(if (state.get<String>("screen") == "edit") "edit-draft" else "draft")
    )); private set
    var loading by mutableStateOf(false); private set
    var detailUnavailable by mutableStateOf(false); private set
    var detailLoading by mutableStateOf(false); private set
    var ownerLoading by mutableStateOf(false); private set
    var busy by mutableStateOf(false); internal set
    var error by mutableStateOf<String?>(null); internal set
    var notice by mutableStateOf<String?>(null); private set
    var hasMore by mutableStateOf(false); private set
    var configError by mutableStateOf(false); private set

    init {
        // Passed as a lambda that rereads the stored chat token each time it is invoked, rather
        // than a fixed value.
        api.setAccountToken { store.read("chat-token").orEmpty() }
        // Config and the first browse page start loading first. Then a restored detail or owner
        // screen is reopened from its saved id or token.
        loadConfig(); refresh()
        if (screen == "detail") state.get<Long>("detailId")?.let(::openListing)
        // The edit screen reopens with preserveScreen set, so openOwner keeps "edit" instead of
        // navigating to "owner".
        if (screen in setOf("owner", "edit") && ownerToken.isNotBlank()) openOwner(ownerToken, screen == "edit")
    }
    /**
     * MarketplaceFailure messages are shown as they are. I/O errors map to a connection message,
     * and anything else maps to a generic one.
     */
    internal fun failure(exception: Exception): String = when (exception) {
        is MarketplaceFailure -> exception.message.orEmpty()
        is IOException -> tr("Could not connect. Check your connection and try again.", "اتصال برقرار نشد. اینترنت را بررسی و دوباره تلاش کنید.")
        else -> tr("Something went wrong. Please try again.", "خطایی رخ داد. دوباره تلاش کنید.")
    }
    fun clearNotice() { notice = null; error = null }
    fun announce(message: String) { notice = message }
    /**
     * Every navigation also persists the screen and clears any error left from the previous
     * screen.
     */
    private fun navigate(value: String) { screen = value; state["screen"] = value; error = null }
    fun openAccount() { if (!busy) navigate("account") }
    fun openMessages(itemId: Long = 0L, conversationId: String = "") {
        if (busy) return
        chatItemId = itemId; chatConversationId = conversationId
        state["chatItemId"] = itemId; state["chatConversationId"] = conversationId
        navigate("chat")
    }
    /**
     * The tab value doubles as the screen name, so selecting "post" shows the "post" screen.
     */
    fun selectTab(value: String) { if (busy) return; tab = value; state["tab"] = value; navigate(value) }
    /**
     * Edit returns to the owner screen. Every other screen returns to the current tab.
     */
    fun back() { if (!busy) navigate(if (screen == "edit") "owner" else tab) }
    fun loadConfig() = viewModelScope.launch {
        configError = false
        try {
            config = MarketConfig.parse(api.get("api/native/config"))
            // Pending links are cleared before they are applied, so a link applied here is not
            // applied again on a later config load.
            pendingBrowseLink?.let { link ->
                pendingBrowseLink = null
                applyBrowseLink(link, pendingBrowseNavigation)
                // Reset only after applyBrowseLink has read it. For example, a "/shop" link
                // accepted before config sets it to true and is replayed here with navigation to
                // the browse tab.
                pendingBrowseNavigation = false
            }
            pendingPostLink?.let { link ->
                pendingPostLink = null
                acceptLink(link)
            }
        }
        catch (exception: CancellationException) { throw exception }
        catch (exception: Exception) { configError = true }
    }
    /**
     * Writes to both SavedStateHandle and the store, so the browse view survives both restored
     * state and a fresh start.
     */
    private fun persistBrowse() { state["browse-url"] = browseUrl; state["browse-map"] = browseMapOpen; store.write("browse-url", browseUrl); store.write("place", filter.place) }
    fun setBrowseMap(open: Boolean) { browseMapOpen = open; persistBrowse() }
    /**
     * The browse category is always forced to "sales".
     */
    fun changeFilter(value: BrowseFilter) { filter = value.copy(category = "sales"); persistBrowse(); refresh() }
    private fun applyBrowseLink(link: String, navigateToBrowse: Boolean = true) {
        // Does nothing when config is missing or the link maps to no destination.
        val current = config ?: return
        val destination = browseDestination(link, current, filter) ?: return
        // Set before changeFilter so the persistBrowse call inside it saves the new map flag.
        browseMapOpen = destination.map
        changeFilter(destination.filter)
        if (navigateToBrowse) selectTab("browse")
    }
    /**
     * The previous browse job is cancelled and the offset reset before a fresh first-page fetch.
     */
    fun refresh() { browseJob?.cancel(); offset = 0; fetch(false) }
    fun more() { if (!loading && hasMore) fetch(true) }
    private fun fetch(append: Boolean) {
        // The revision and filter are captured before launching, so a later filter change cannot
        // alter this request or let its results land.
        val revision = ++browseRevision
        val expected = filter
        browseJob = viewModelScope.launch {
            loading = true; error = null
            // A fresh load clears the old results immediately, so listings for the old filter are
            // not shown under the new one.
            if (!append) listings = emptyList()
            try {
                val page = api.listings(expected, if (append) offset else 0)
                // A newer request has started; its results win.
                if (revision != browseRevision) return@launch
                // distinctBy drops repeated ids, which can occur when pages shift between
                // requests.
                listings = if (append) (listings + page).distinctBy { it.id } else page.distinctBy { it.id }
                // For example, an offset of 20 plus an appended page of 20 gives 40, while a fresh
                // page of 20 gives 20.
                offset = (if (append) offset else 0) + page.size
                // Only a full page of 20 suggests more may exist.
                hasMore = page.size == 20
            } catch (exception: CancellationException) { throw exception
            } catch (exception: Exception) { error = failure(exception) } finally { if (revision == browseRevision) loading = false }
        }
    }
    /**
     * Runs in the caller's coroutine until cancelled and does nothing while an action is busy.
     * Non-cancellation failures are swallowed so polling continues.
     */
    suspend fun monitorListings() {
        while (coroutineContext.isActive) {
            try {
                if (!busy) {
                    when (screen) {
                        "browse" -> syncBrowse()
                        "detail" -> syncDetail()
                        "owner" -> syncOwner()
                        "saved" -> syncSaved()
                    }
                }
            } catch (exception: CancellationException) { throw exception }
            catch (exception: Exception) {}
            delay(5000)
        }
    }
    private suspend fun syncBrowse() {
        if (loading) return
        val expected = filter
        val revision = browseRevision
        // Reload every page shown so far, at most 100 items per request.
        val target = ((offset + 19) / 20).coerceAtLeast(1) * 20
        val current = ArrayList<MarketListing>()
        while (current.size < target) {
            // For example, a target of 140 is fetched as 100 and then 40. A short page means the
            // end was reached.
            val limit = minOf(100, target - current.size)
            val page = api.listings(expected, current.size, limit)
            current.addAll(page)
            if (page.size < limit) break
        }
        coroutineContext.ensureActive()
        // Results are dropped if the user left browse, changed the filter, or a new fetch started
        // or is still loading.
        if (screen == "browse" && filter == expected && revision == browseRevision && !loading) {
            // hasMore stays true only when the whole target was returned.
            listings = current.distinctBy { it.id }; offset = current.size; hasMore = current.size == target
            // Saved copies of these listings are refreshed with the fresh data.
            updateSaved(current.associateBy { it.id })
        }
    }
    /**
     * Each saved item is replaced by its snapshot. Items missing from the snapshot map are
     * dropped, while items saved after the request started are kept as they are.
     */
    private suspend fun syncSaved() {
        val expected = saved
        val ids = expected.map { it.id }
        if (ids.isEmpty()) return
        val latest = api.listingSnapshots(ids)
        coroutineContext.ensureActive()
        if (screen != "saved") return
        val current = saved.mapNotNull { item ->
            if (item.id in ids.toSet()) latest[item.id] else item
        }
        // The store is written only when something changed.
        if (current != saved) { saved = current; store.saveListings(saved) }
    }
    /**
     * A 404 marks the listing unavailable and removes it from browse and saved. Other failures
     * propagate to monitorListings, which ignores them.
     */
    private suspend fun syncDetail() {
        if (detailLoading) return
        val id = state.get<Long>("detailId") ?: return
        try {
            val latest = api.detail(id)
            coroutineContext.ensureActive()
            if (screen == "detail" && state.get<Long>("detailId") == id && !detailLoading) {
                detail = latest; detailUnavailable = false; updateSaved(mapOf(id to latest))
            }
        } catch (exception: MarketplaceFailure) {
            if (exception.status != 404) throw exception
            coroutineContext.ensureActive()
            if (screen == "detail" && state.get<Long>("detailId") == id && !detailLoading) {
                detail = null; detailUnavailable = true; removePublicListing(id)
            }
        }
    }
    /**
     * Refreshes the owner view and the managed title. A listing whose publishing_flag is not
     * "1"/"true", or whose client_deleted is "1"/"true", is removed from public lists.
     */
    private suspend fun syncOwner() {
        if (ownerLoading || ownerToken.isBlank()) return
        val token = ownerToken
        val latest = api.owner(token)
        coroutineContext.ensureActive()
        // Also skipped while busy, so the poll cannot overwrite state that an owner action is
        // changing.
        if (screen != "owner" || ownerToken != token || ownerLoading || busy) return
        owner = latest
        managed = managed.map { if (it.token == token) it.copy(title = latest.listing.title) else it }
        store.saveManaged(managed)
        if (text(latest.listing.raw, "publishing_flag") !in setOf("1", "true") ||
            text(latest.listing.raw, "client_deleted") in setOf("1", "true")
        ) removePublicListing(latest.listing.id)
    }
    /**
     * Replaces saved items whose ids appear in the map and keeps all others unchanged.
     */
    private fun updateSaved(latest: Map<Long, MarketListing>) {
        val current = saved.map { latest[it.id] ?: it }
        if (current != saved) { saved = current; store.saveListings(saved) }
    }
    private fun removePublicListing(id: Long) {
        val before = listings.size
        listings = listings.filterNot { it.id == id }
        // Lowers the offset by the number of rows removed so the next page is not skipped. For
        // example, 40 with one removal becomes 39, with a floor of 0.
        offset = (offset - (before - listings.size)).coerceAtLeast(0)
        if (saved.any { it.id == id }) { saved = saved.filterNot { it.id == id }; store.saveListings(saved) }
    }
    fun toggleSaved(listing: MarketListing) {
        // A newly saved listing is placed first. Saving an already saved id removes it instead.
        saved = if (saved.any { it.id == listing.id }) saved.filterNot { it.id == listing.id } else listOf(listing) + saved
        store.saveListings(saved)
    }
    fun openListing(id: Long) {
        detailJob?.cancel(); detail = null; detailUnavailable = false
        // The id is persisted so init, retryDetail and syncDetail can reload this listing.
        state["detailId"] = id; navigate("detail")
        detailJob = viewModelScope.launch {
            detailLoading = true
            try { detail = api.detail(id) }
            catch (exception: CancellationException) { throw exception }
            catch (exception: Exception) {
                if (exception is MarketplaceFailure && exception.status == 404) {
                    detailUnavailable = true; removePublicListing(id)
                } else error = failure(exception)
            } finally { if (isActive) detailLoading = false }
        }
    }
    fun retryDetail() { state.get<Long>("detailId")?.let(::openListing) }

    /**
     * Checks run in order: account, messages, a management token, a listing id, post, my-shop,
     * /shops/<slug>, then browse paths. Any other path is ignored.
     */
    fun acceptLink(link: String?) {
        if (link.isNullOrBlank()) return
        val safe = NavigationPolicy.launchUrl(link)
        val uri = Uri.parse(safe)
        if (uri.path == "/account") { openAccount(); return }
        if (uri.path == "/messages") { openMessages(conversationId = uri.getQueryParameter("conversation").orEmpty()); return }
        managementToken(safe)?.let { openOwner(it); return }
        listingId(safe)?.let { openListing(it); return }
        if (uri.path == "/post") {
            // The post link waits for config, because the province and subcategory are checked
            // against it.
            if (config == null) { pendingPostLink = safe; loadConfig(); return }
            val province = uri.getQueryParameter("province")
            var value = ListingDraft.parse(store.read("draft") ?: ListingDraft(place = filter.place).serialize())
            // The province is applied only when it is a known place key.
            if (province != null && config?.places?.any { it.key == province } == true) value = value.inProvince(province)
            val subcategory = uri.getQueryParameter("subcategory") ?: uri.getQueryParameter("department")
            // An unknown subcategory key clears the department to an empty string rather than
            // keeping the old one.
            if (subcategory != null) value = value.copy(
                department = subcategory.takeIf { key -> config?.departments?.get("sales").orEmpty().any { it.key == key } }.orEmpty(),
            )
            updateDraft(value)
            // The draft is persisted first. newPost may still redirect to sign-in or to My shop.
            newPost()
            return
        }
        if (uri.path == "/my-shop") { openMyShop(); return }
        // /shops/<slug> opens that shop, and a bare /shops does nothing.
        if (uri.pathSegments.firstOrNull() == "shops") { uri.pathSegments.getOrNull(1)?.let { openShop(it) }; return }
        if (uri.path !in setOf("/shop", "/") && uri.pathSegments.firstOrNull() != "c") return
        if (config == null) {
            // Queued with navigation enabled, so the browse tab opens once config arrives.
            pendingBrowseLink = safe; pendingBrowseNavigation = true; loadConfig()
        } else applyBrowseLink(safe)
    }

    fun openOwner(token: String, preserveScreen: Boolean = false) {
        ownerJob?.cancel(); owner = null; ownerToken = token; state["ownerToken"] = token
        if (!preserveScreen) navigate("owner")
        ownerJob = viewModelScope.launch {
            ownerLoading = true
            try {
                val listing = api.owner(token); owner = listing
                // Moves this token to the front of the managed list with no duplicate entry.
                managed = listOf(ManagedListing(token, listing.listing.id, listing.listing.title)) + managed.filter { it.token != token }
                store.saveManaged(managed)
            } catch (exception: CancellationException) { throw exception
            } catch (exception: Exception) { error = failure(exception) } finally { if (isActive) ownerLoading = false }
        }
    }
    fun forget(token: String) { managed = managed.filter { it.token != token }; store.saveManaged(managed) }
    /**
     * A blank token means a new post, stored under "draft". Edits go to "edit-draft".
     */
    fun updateDraft(value: ListingDraft) { draft = value; store.write(if (value.token.isBlank()) "draft" else "edit-draft", value.serialize()) }
    fun newPost() {
        val account = store.read("chat-token")
        // Needs a stored account token. Otherwise the user is sent to the account screen with a
        // notice.
        if (!account.isNullOrBlank()) viewModelScope.launch { try {
            val data = api.get("api/my-shop"); shopData = data
            // A missing or JSON-null shop sends the user to set up My shop before posting.
            if (data["shop"] == null || data["shop"] is JsonNull) openMyShop()
            else {
                val value = ListingDraft.parse(store.read("draft") ?: ListingDraft(place = filter.place).serialize())
                // Email and maker name come from the account and shop, and the category is forced
                // to "sales".
                draft = value.copy(email = text(obj(data, "user"), "email"), category = "sales", makerName = text(obj(data, "shop"), "name"))
                selectTab("post")
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error = failure(e) } }
        else { notice = tr("Sign in, then open My shop to introduce your handmade products.", "وارد حساب شوید و از فروشگاه من، محصولات دست‌سازتان را معرفی کنید."); openAccount() }
    }
    fun openMyShop() {
        // Shop data is cleared before loading so the screen shows the loading state instead of
        // stale data.
        if (!store.read("chat-token").isNullOrBlank()) { navigate("my-shop"); shopData = null; viewModelScope.launch { shopLoading = true; try { shopData = api.get("api/my-shop") } catch (e: CancellationException) { throw e } catch (e: Exception) { error = failure(e) } finally { shopLoading = false } }; return }
        openAccount()
    }
    /**
     * The busy check runs inside the coroutine. After saving, the shop is reloaded to show the
     * server's version.
     */
    fun saveMyShop(value: JsonObject) = viewModelScope.launch { if (busy) return@launch; busy = true; error = null; try { api.saveShop(value); shopData = api.get("api/my-shop"); notice = tr("Shop saved.", "فروشگاه ذخیره شد.") } catch (e: CancellationException) { throw e } catch (e: Exception) { error = failure(e) } finally { busy = false } }
    /**
     * With more set, the next page is appended from shopOffset. Otherwise the shop resets and
     * opens. shopLoading blocks overlapping loads, and a full page of 24 means more may exist.
     */
    fun openShop(slug: String, more: Boolean = false) {
        if (shopLoading) return
        if (!more) { publicShop = null; shopProducts = emptyList(); shopOffset = 0; navigate("shop") }
        viewModelScope.launch { shopLoading = true; try {
            val data = api.get("api/shops/${Uri.encode(slug)}", mapOf("offset" to shopOffset.toString()))
            publicShop = obj(data, "shop"); val page = rows(data, "listings").map(::MarketListing)
            shopProducts = (if (more) shopProducts + page else page).distinctBy { it.id }; shopOffset += page.size; shopMore = page.size == 24
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error = failure(e) } finally { shopLoading = false } }
    }
    fun editOwner() {
        val current = owner ?: return
        val listing = current.listing
        val restored = ListingDraft.parse(store.read("edit-draft"))
        val craft = obj(listing.raw, "craft")
        // A stored edit draft is resumed only when it belongs to the same owner token. Otherwise
        // the draft is rebuilt from the listing and its craft fields, with preparationDays
        // defaulting to "0".
        val base = if (restored.token == ownerToken) restored else ListingDraft(
            listing.title, listing.description, text(listing.raw, "email"), text(listing.raw, "price"), listing.location,
            listing.place, listing.category, listing.department, listing.pin, listing.approximate, token = ownerToken,
            existing = current.images, makerName = text(craft, "makerName"), materials = text(craft, "materials"),
            dimensions = text(craft, "dimensions"), preparationDays = text(craft, "preparationDays", "0"),
            madeToOrder = text(craft, "madeToOrder") == "true", shipping = text(craft, "shipping"),
            returns = text(craft, "returns"), handmade = text(craft, "handmade") == "true",
        )
        draft = base; store.write("edit-draft", draft.serialize())
        navigate("edit")
    }
    fun submitDraft() {
        if (busy) return
        // Validation messages are shown as the error, and nothing is sent.
        draft.validation()?.let { error = it; return }
        val value = draft; busy = true; error = null
        viewModelScope.launch { try {
            val data = api.save(value)
            // A blank token means a new listing. Its returned management token is added to the
            // managed list and the new-post draft is reset.
            if (value.token.isBlank()) {
                val token = text(data, "managementToken")
                if (token.isNotBlank()) { managed = listOf(ManagedListing(token, text(data, "item_id").toLong(), value.title)) + managed.filter { it.token != token }; store.saveManaged(managed) }
                store.write("draft", null); draft = ListingDraft(place = value.place)
                val sent = text(data, "email_status") == "sent"
                notice = tr(
                    if (sent) "Check your email and click Approve to publish your listing. The same email includes your private management link." else "Listing saved but not published. The confirmation email could not be sent; contact support. Your private link remains in My listings.",
                    if (sent) "برای انتشار محصول، ایمیل خود را باز کنید و دکمه تأیید را بزنید. لینک خصوصی مدیریت نیز در همان ایمیل است." else "محصول ثبت شد اما منتشر نشده است. ایمیل تأیید ارسال نشد؛ با پشتیبانی تماس بگیرید. لینک خصوصی در محصولات من محفوظ است.",
                )
                // The tab is set to "manage" so back from the owner screen returns to the manage
                // tab.
                tab = "manage"; state["tab"] = tab
                busy = false
                if (token.isNotBlank()) openOwner(token) else navigate("manage")
            } else { store.write("edit-draft", null); busy = false; openOwner(value.token); notice = tr("Changes saved. New photos are reviewed before publication.", "تغییرات ذخیره شد. عکس‌های جدید پس از تأیید نمایش داده می‌شوند.") }
        } catch (exception: CancellationException) { throw exception }
        catch (exception: Exception) { error = failure(exception) } finally { busy = false } }
    }
    /**
     * The owner view is reloaded after deletion to show the listing's new state.
     */
    fun deleteOwner() = action { val removed = owner?.listing?.id; api.delete(ownerToken); removed?.let(::removePublicListing); openOwner(ownerToken); notice = tr("Listing deleted.", "محصول حذف شد.") }
    /**
     * Sends either a block or a reply for the message id, with a null body sent as an empty
     * string, then reloads the owner view.
     */
    fun ownerMessage(id: String, body: String?, block: Boolean) = action { api.post("api/client-listings/${Uri.encode(ownerToken)}/messages", jsonObject("intent" to if (block) "block" else "reply", "messageId" to id, "body" to body.orEmpty())); openOwner(ownerToken); notice = if (block) tr("Sender blocked.", "فرستنده مسدود شد.") else tr("Reply sent by email.", "پاسخ با ایمیل ارسال شد.") }
    /**
     * Shared wrapper for owner actions. It is ignored while busy, sends failures to error, and
     * always clears busy when done.
     */
    fun action(block: suspend () -> Unit) {
        if (busy) return; busy = true; error = null
        viewModelScope.launch {
            try { block() }
            catch (exception: CancellationException) { throw exception }
            catch (exception: Exception) { error = failure(exception) }
            finally { busy = false }
        }
    }
}
