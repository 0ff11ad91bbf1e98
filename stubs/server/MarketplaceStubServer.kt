/*
 * Stand-in for the Mironix marketplace server, which can't be had. One HTTPS server on
 * 127.0.0.1:443 (keystore: system property stub.keystore, PKCS12, password "changeit") answers
 * every host name the app uses (shop-portal.example, marketplace.example, app.shop-portal.example,
 * app.example), routing by path, with in-memory logic: config, listings (filter, paging, detail),
 * posting and managing listings by token, e-mail inquiries, accounts, shops, conversations, push
 * devices, visits, geocoding inside province boundaries, photos, and the app release and its APK
 * (file at system property stub.apk). E-mails and pushes are written to `log` and stdout.
 *
 * Seeded data: 45 published listings (ids 1-45; 30 in tehran). Accounts: seller@example.com,
 * username @golestan, password "seller-pass", owning listings 1-30 and the shop "golestan";
 * buyer@example.com, username @buyer, password "buyer-pass", with one conversation about
 * listing 1 (one unread message). The management token of seeded listing N is tokenOf(N).
 * A new listing is published when its confirmation link from the log is opened
 * (GET /api/client-listings/<token>/confirm).
 */
package com.mironix.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Collections
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

class MarketplaceStubServer private constructor() {
    private class Fail(val status: Int, message: String) : Exception(message)
    private class Raw(val type: String, val bytes: ByteArray)
    private class Part(val name: String, val file: String?, val data: ByteArray) { val text get() = String(data, Charsets.UTF_8) }
    private class Photo(val field: String, val src: String, var status: String)
    private class Inquiry(val id: String, val name: String, val email: String, val body: String, val at: String, val replies: MutableList<String> = mutableListOf())
    private class Listing(val id: Long, val token: String, val owner: String?, val fields: MutableMap<String, String>, val at: String) {
        val photos = mutableListOf<Photo>(); val inquiries = mutableListOf<Inquiry>(); val blocked = mutableSetOf<String>()
        var confirmed = false; var deleted = false; var photoCount = 0
        val visible get() = confirmed && !deleted
    }
    private class User(val id: String, val email: String, val name: String, val username: String, var password: String) {
        var shop: MutableMap<String, String>? = null; val devices = mutableSetOf<String>()
    }
    private class Challenge(val purpose: String, val email: String, val name: String, val username: String, val password: String, val code: String) {
        val expires = System.currentTimeMillis() + 600_000; var attempts = 0
    }
    private class Message(val id: String, val sequence: Long, val sender: String, val body: String, val nonce: String, val at: String)
    private class Conversation(val id: String, val item: Long, val buyer: String, val seller: String) {
        val messages = mutableListOf<Message>(); val read = mutableMapOf<String, Long>(); val blockedBy = mutableSetOf<String>()
        fun other(user: String) = if (user == buyer) seller else buyer
        fun unread(user: String) = messages.count { it.sender != user && it.sequence > (read[user] ?: 0) }
    }
    private class Call(val exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val path = exchange.requestURI.path.split('/').filter(String::isNotEmpty)
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter(String::isNotEmpty).associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val bytes: ByteArray = exchange.requestBody.readBytes()
        val body: JsonObject by lazy { runCatching { Json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject }.getOrElse { JsonObject(emptyMap()) } }
        val bearer = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        fun at(verb: String, vararg segments: String) = verb == method && segments.size == path.size && segments.indices.all { segments[it] == "*" || segments[it] == path[it] }
    }

    private val random = SecureRandom()
    private val listings = mutableListOf<Listing>()
    private val users = mutableMapOf<String, User>()
    private val sessions = mutableMapOf<String, String>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val conversations = mutableListOf<Conversation>()
    private val uploads = mutableMapOf<String, ByteArray>()
    private val visitors = mutableMapOf<String, Int>()

    init {
        seed()
        // One server per JVM: a copy of this class in another class loader (a second Robolectric
        // sandbox) finds the port taken by the first and shares its log.
        if (System.getProperties().putIfAbsent("stub.server", "running") == null) try {
            val password = "changeit".toCharArray()
            val keys = KeyStore.getInstance("PKCS12").apply {
                FileInputStream(System.getProperty("stub.keystore") ?: error("Set -Dstub.keystore=<PKCS12 keystore>")).use { load(it, password) }
            }
            val ssl = SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
            }
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(ssl)
                createContext("/") { handle(it) }
                executor = Executors.newCachedThreadPool { task -> Thread(task, "stub-server").apply { isDaemon = true } }
                start()
            }
            log("started on https://127.0.0.1:443")
        } catch (failure: Exception) { System.getProperties().remove("stub.server"); throw failure }
    }

    private fun handle(exchange: HttpExchange) {
        var status = 200
        val result: Any = try {
            val call = Call(exchange)
            synchronized(this) { route(call) }
        } catch (failure: Fail) { status = failure.status; j("error" to failure.message)
        } catch (failure: Exception) { status = 500; j("error" to (failure.message ?: "Server error")) }
        val raw = result as? Raw ?: Raw("application/json; charset=utf-8", result.toString().toByteArray())
        log("${exchange.requestMethod} ${exchange.requestURI} -> $status")
        exchange.responseHeaders.add("Content-Type", raw.type)
        exchange.sendResponseHeaders(status, if (raw.bytes.isEmpty()) -1 else raw.bytes.size.toLong())
        exchange.responseBody.use { it.write(raw.bytes) }
    }

    private fun route(c: Call): Any = when {
        c.at("GET", "api", "native", "config") -> config()
        c.at("GET", "api", "listings") -> j("listings" to search(c.query).map(::publicJson))
        c.at("GET", "api", "listings", "*") -> j("listing" to publicJson(publicListing(c.path[2])))
        c.at("POST", "api", "listings", "*", "inquiries") -> inquire(publicListing(c.path[2]), c.body)
        c.at("POST", "api", "client-listings") -> save(c, null)
        c.at("GET", "api", "client-listings", "*") -> ownerJson(owned(c.path[2]))
        c.at("POST", "api", "client-listings", "*") -> save(c, owned(c.path[2]))
        c.at("DELETE", "api", "client-listings", "*") -> owned(c.path[2]).let { it.deleted = true; log("deleted ${it.id}"); j("deleted" to true) }
        c.at("GET", "api", "client-listings", "*", "confirm") -> owned(c.path[2]).let { l ->
            l.confirmed = true; l.photos.filter { it.status == "0" }.forEach { it.status = "1" }; log("confirmed ${l.id}"); j("item_id" to l.id, "published" to true)
        }
        c.at("POST", "api", "client-listings", "*", "messages") -> ownerMessage(owned(c.path[2]), c.body)
        c.at("GET", "api", "my-shop") -> myShop(user(c))
        c.at("POST", "api", "my-shop") -> saveShop(user(c), c.body)
        c.at("GET", "api", "shops", "*") -> shop(c.path[2], c.query["offset"]?.toIntOrNull() ?: 0)
        c.path.take(2) == listOf("api", "chat") -> chat(c, c.path.drop(2))
        c.at("POST", "api", "visits") -> visit(c)
        c.at("POST", "api", "geocode") -> geocode(c.body.s("address"), c.body["boundary"] as? JsonObject ?: throw Fail(400, "A boundary is required."))
        c.at("GET", "api", "map-boundaries") -> boundary(c.query["province"].orEmpty())
        c.at("GET", "api", "app", "release") -> apk().let { j("versionCode" to 15, "versionName" to "1.2.0", "sizeBytes" to it.length(), "sha256" to hex(MessageDigest.getInstance("SHA-256").digest(it.readBytes()))) }
        c.at("GET", "download", "mironix.apk") -> Raw("application/vnd.android.package-archive", apk().readBytes())
        c.at("GET", "uploads", "*") -> uploads[c.path[1]]?.let { Raw(if (it.size > 3 && it[1] == 'P'.code.toByte()) "image/png" else "image/jpeg", it) } ?: throw Fail(404, "No such photo.")
        else -> throw Fail(404, "Not found.")
    }

    // Places, departments and guides.
    private fun config() = j(
        "places" to provinces.map { mapOf("key" to it[0], "label" to it[1], "latLng" to it[2]) },
        "categories" to listOf(mapOf("key" to "sales", "label" to "فروش")),
        "departments" to mapOf("sales" to departments.map { mapOf("key" to it[0], "label" to it[1]) }),
        "guides" to listOf(
            mapOf("key" to "buying", "title" to "راهنمای خرید", "intro" to "چگونه دست‌ساخته‌ها را با اطمینان بخرید.", "sections" to listOf(
                mapOf("title" to "پیش از خرید", "paragraphs" to listOf("عکس‌ها و توضیحات را با دقت بخوانید.", "از سازنده درباره زمان آماده‌سازی بپرسید.")),
                mapOf("title" to "پرداخت", "paragraphs" to listOf("پیش از دریافت کالا مبلغ کامل را نپردازید.")))),
            mapOf("key" to "selling", "title" to "راهنمای فروش", "intro" to "دست‌ساخته‌های خود را معرفی کنید.", "sections" to listOf(
                mapOf("title" to "عکس خوب", "paragraphs" to listOf("در نور روز و از چند زاویه عکس بگیرید."))))),
    )

    private fun boundary(key: String): JsonObject {
        val p = provinces.firstOrNull { it[0] == key } ?: throw Fail(404, "Unknown province.")
        val (s, w, n, e) = p.subList(3, 7).map { it.toDouble() }
        val ring = listOf(listOf(w, s), listOf(e, s), listOf(e, n), listOf(w, n), listOf(w, s))
        return j("type" to "Feature", "properties" to mapOf("key" to p[0], "label" to p[1]), "geometry" to mapOf("type" to "Polygon", "coordinates" to listOf(ring)))
    }

    private fun geocode(address: String, boundary: JsonObject): JsonObject {
        val text = address.trim().lowercase()
        if (text.length < 2) throw Fail(400, "Enter an address.")
        val hit = places.firstOrNull { p ->
            val (lat, lng) = p[2].split(',').map(String::toDouble)
            (text.contains(p[0]) || text.contains(p[1].lowercase()) || p[1].lowercase().startsWith(text)) && inside(boundary, lat, lng)
        } ?: return j("found" to false)
        val (lat, lng) = hit[2].split(',').map(String::toDouble)
        return j("found" to true, "lat" to lat, "lng" to lng, "label" to hit[0])
    }

    private fun inside(feature: JsonObject, lat: Double, lng: Double): Boolean = runCatching {
        val geometry = feature["geometry"] as JsonObject
        val polygons = (geometry["coordinates"] as JsonArray).let { if (geometry.s("type") == "MultiPolygon") it.map { p -> p as JsonArray } else listOf(it) }
        polygons.any { polygon ->
            val ring = (polygon[0] as JsonArray).map { (it as JsonArray).map { v -> (v as JsonPrimitive).content.toDouble() } }
            var odd = false
            for (i in ring.indices) {
                val a = ring[i]; val b = ring[(i + ring.size - 1) % ring.size]
                if ((a[1] > lat) != (b[1] > lat) && lng < (b[0] - a[0]) * (lat - a[1]) / (b[1] - a[1]) + a[0]) odd = !odd
            }
            odd
        }
    }.getOrDefault(false)

    // Listings.
    private fun digits(value: String) = value.map { if (Character.digit(it, 10) >= 0) '0' + Character.digit(it, 10) else it }
        .joinToString("").replace(",", "").replace("٬", "").trim()

    private fun search(q: Map<String, String>): List<Listing> {
        val ids = q["ids"]?.split(',')?.mapNotNull { it.trim().toLongOrNull() }
        val text = q["q"].orEmpty().trim().lowercase()
        val min = q["min"]?.let(::digits)?.toLongOrNull(); val max = q["max"]?.let(::digits)?.toLongOrNull()
        val offset = (q["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0); val limit = (q["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        return listings.filter { l ->
            val f = l.fields; val price = f["price"].orEmpty().toLongOrNull() ?: 0
            l.visible && (ids?.contains(l.id) ?: (
                (q["province"].isNullOrBlank() || f["province"] == q["province"]) &&
                (q["category"].isNullOrBlank() || f["category"] == q["category"]) &&
                (q["department"].isNullOrBlank() || f["department"] == q["department"]) &&
                (text.isEmpty() || listOf("title", "data", "location", "makerName", "materials").any { f[it].orEmpty().lowercase().contains(text) }) &&
                (min == null || price >= min) && (max == null || price <= max) &&
                (q["photos"] != "1" || l.photos.any { it.status == "1" })))
        }.sortedByDescending { it.id }.drop(offset).take(limit)
    }

    private fun publicListing(id: String) = listings.firstOrNull { it.id.toString() == id && it.visible } ?: throw Fail(404, "This listing is no longer available.")
    private fun owned(token: String) = listings.firstOrNull { it.token == token } ?: throw Fail(404, "This management link is not valid.")

    private fun publicJson(l: Listing): JsonObject {
        val f = l.fields; val images = l.photos.filter { it.status == "1" }.map { it.src }
        val price = f["price"].orEmpty().toLongOrNull()
        val pin = f["LatLng"].orEmpty().let { pin -> if (f["mapPrivacy"] != "approximate" || pin.isBlank()) pin else pin.split(',').joinToString(",") { "%.2f".format(java.util.Locale.ROOT, it.trim().toDouble()) } }
        return j("item_id" to l.id.toString(), "title" to f["title"], "description" to f["data"], "category" to f["category"], "province" to f["province"],
            "department" to f["department"], "location" to f["location"], "price" to f["price"], "fprice" to price?.let { "%,d تومان".format(java.util.Locale.ROOT, it) },
            "LatLng" to pin, "mapPrivacy" to f["mapPrivacy"], "images" to images, "image" to images.firstOrNull(), "created_at" to l.at,
            "shop" to l.owner?.let { users[it]?.shop?.get("slug") })
    }

    private fun ownerJson(l: Listing): JsonObject {
        val f = l.fields
        val listing = JsonObject(publicJson(l) + j("LatLng" to f["LatLng"], "email" to f["email"], "publishing_flag" to if (l.visible) "1" else "0",
            "client_deleted" to l.deleted.toString(), "email_confirmation_required" to (!l.confirmed).toString(),
            "craft" to listOf("makerName", "materials", "dimensions", "preparationDays", "madeToOrder", "shipping", "returns", "handmade").associateWith { f[it].orEmpty() }))
        return j("listing" to listing, "images" to l.photos.map { mapOf("field" to it.field, "src" to it.src, "thumbnail" to it.src, "status" to it.status) },
            "messages" to l.inquiries.map { mapOf("id" to it.id, "sender_name" to it.name, "created_at" to it.at, "body" to it.body, "blocked" to (it.email in l.blocked),
                "replies" to it.replies.map { r -> mapOf("body" to r) }) })
    }

    private fun multipart(c: Call): List<Part> {
        val boundary = c.exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) throw Fail(400, "Expected multipart form data.")
        return String(c.bytes, Charsets.ISO_8859_1).split("--$boundary").drop(1).filterNot { it.startsWith("--") }.mapNotNull { chunk ->
            val head = chunk.substringBefore("\r\n\r\n")
            val name = Regex("[; ]name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            Part(name, Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1),
                chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }
    }

    private fun save(c: Call, existing: Listing?): JsonObject {
        if (existing?.deleted == true) throw Fail(410, "This listing was deleted.")
        val parts = multipart(c)
        val fields = parts.filter { it.file == null && it.name !in setOf("existing", "removed") }.associate { it.name to it.text.trim() }.toMutableMap()
        fields["price"] = digits(fields["price"].orEmpty()); fields["preparationDays"] = digits(fields["preparationDays"].orEmpty())
        val email = if (existing == null) fields["email"].orEmpty() else existing.fields["email"].orEmpty()
        val removed = parts.filter { it.name == "removed" }.map { it.text }.toSet()
        val files = parts.filter { it.name == "photos" && it.file != null && it.data.isNotEmpty() }
        when {
            fields["title"].orEmpty().length < 3 -> "Use at least 3 characters for the title."
            fields["data"].orEmpty().length < 5 -> "Add a description of at least 5 characters."
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> "Enter a valid email address."
            provinces.none { it[0] == fields["province"] } -> "Choose a province."
            departments.none { it[0] == fields["department"] } -> "Choose a department."
            (fields["price"]?.toLongOrNull() ?: 0) !in 1..1_000_000_000_000 -> "Enter the price in toman."
            fields["handmade"] != "true" -> "Confirm that this is handmade work."
            files.isEmpty() && (existing?.photos.orEmpty()).none { it.field !in removed } -> "Add at least one photo."
            else -> null
        }?.let { throw Fail(400, it) }
        val listing = existing?.also { it.fields.putAll(fields - "email"); it.photos.removeAll { p -> p.field in removed } }
            ?: Listing((listings.maxOfOrNull { it.id } ?: 0) + 1, hex(ByteArray(16).also(random::nextBytes)), sessions[c.bearer], fields, Instant.now().toString()).also { listings += it }
        files.forEach { photo(listing, it.data, "0") }
        if (existing != null) return j("managementToken" to listing.token, "item_id" to listing.id.toString(), "email_status" to "not_required")
        log("mail $email confirm https://shop-portal.example/api/client-listings/${listing.token}/confirm item ${listing.id} token ${listing.token}")
        return j("managementToken" to listing.token, "item_id" to listing.id.toString(), "email_status" to "sent")
    }

    private fun photo(l: Listing, data: ByteArray, status: String) {
        val field = "photo${++l.photoCount}"
        val name = "${l.id}-$field.${if (data.size > 3 && data[1] == 'P'.code.toByte()) "png" else "jpg"}"
        uploads[name] = data; l.photos += Photo(field, "/uploads/$name", status)
    }

    private fun inquire(l: Listing, body: JsonObject): JsonObject {
        val email = body.s("email").trim().lowercase()
        if (body.s("body").isBlank() || !email.contains('@')) throw Fail(400, "Enter your email and a message.")
        if (email in l.blocked) throw Fail(403, "The seller does not accept messages from you.")
        val inquiry = Inquiry("m${l.inquiries.size + 1}", body.s("name"), email, body.s("body"), Instant.now().toString()).also { l.inquiries += it }
        log("mail ${l.fields["email"]} inquiry ${inquiry.id} item ${l.id}")
        return j("id" to inquiry.id)
    }

    private fun ownerMessage(l: Listing, body: JsonObject): JsonObject {
        val inquiry = l.inquiries.firstOrNull { it.id == body.s("messageId") } ?: throw Fail(404, "Message not found.")
        when (body.s("intent")) {
            "reply" -> { if (body.s("body").isBlank()) throw Fail(400, "Write a reply."); inquiry.replies += body.s("body").trim(); log("mail ${inquiry.email} reply item ${l.id}") }
            "block" -> { l.blocked += inquiry.email; log("blocked ${inquiry.email} item ${l.id}") }
            else -> throw Fail(400, "Unknown action.")
        }
        return ownerJson(l)
    }

    // Shops.
    private fun myShop(u: User) = j("user" to userJson(u), "shop" to u.shop,
        "products" to listings.filter { it.owner == u.id && !it.deleted }.sortedByDescending { it.id }
            .map { mapOf("encryption" to it.token, "item_id" to it.id.toString(), "title" to it.fields["title"], "publishing_flag" to if (it.visible) "1" else "0") })

    private fun saveShop(u: User, body: JsonObject): JsonObject {
        if (body.s("name").trim().length !in 2..80 || body.s("about").trim().length !in 10..2000) throw Fail(400, "Add a shop name and your story.")
        if (provinces.none { it[0] == body.s("province") }) throw Fail(400, "Choose a region.")
        val slug = u.shop?.get("slug") ?: u.username.removePrefix("@").replace('_', '-').let { base ->
            generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { s -> users.values.none { it.shop?.get("slug") == s } }
        }
        u.shop = mutableMapOf("slug" to slug, "name" to body.s("name").trim(), "about" to body.s("about").trim(),
            "province" to body.s("province"), "announcement" to body.s("announcement").trim().take(300))
        return j("shop" to u.shop)
    }

    private fun shop(slug: String, offset: Int): JsonObject {
        val u = users.values.firstOrNull { it.shop?.get("slug") == slug } ?: throw Fail(404, "Shop not found.")
        return j("shop" to u.shop, "listings" to listings.filter { it.owner == u.id && it.visible }.sortedByDescending { it.id }.drop(offset.coerceAtLeast(0)).take(24).map(::publicJson))
    }

    // Accounts and messages.
    private fun user(c: Call) = sessions[c.bearer]?.let(users::get) ?: throw Fail(401, "Your session has ended. Sign in again.")
    private fun userJson(u: User) = mapOf("id" to u.id, "username" to u.username, "name" to u.name, "email" to u.email)
    private fun hash(password: String) = hex(MessageDigest.getInstance("SHA-256").digest("stub:$password".toByteArray()))
    private fun signIn(u: User): JsonObject {
        val token = hex(ByteArray(32).also(random::nextBytes)); sessions[token] = u.id
        return j("token" to token, "user" to userJson(u))
    }
    private fun challenge(value: Challenge): JsonObject {
        val id = hex(ByteArray(16).also(random::nextBytes)); challenges[id] = value
        if (value.code.isNotEmpty()) log("code ${value.email} ${value.code}")
        return j("challenge" to id)
    }
    private fun code() = "%06d".format(random.nextInt(1_000_000))

    private fun chat(c: Call, p: List<String>): JsonObject {
        val b = c.body
        fun at(verb: String, vararg s: String) = verb == c.method && s.size == p.size && s.indices.all { s[it] == "*" || s[it] == p[it] }
        when {
            at("POST", "auth", "register") -> {
                val email = b.s("email").trim().lowercase(); val username = b.s("username")
                if (b.s("name").isBlank() || b.s("name").length > 80) throw Fail(400, "Enter your name.")
                if (!Regex("@[a-z0-9_]{3,32}").matches(username)) throw Fail(400, "Choose a username like @name.")
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Fail(400, "Enter a valid email address.")
                if (b.s("password").length !in 6..128) throw Fail(400, "Use a password of 6 to 128 characters.")
                if (users.values.any { it.username == username || it.email == email }) throw Fail(409, "This username or email is already registered.")
                return challenge(Challenge("register", email, b.s("name").trim(), username, hash(b.s("password")), code()))
            }
            at("POST", "auth", "recover") -> {
                val email = b.s("email").trim().lowercase()
                return challenge(Challenge("recover", email, "", "", "", if (users.values.any { it.email == email }) code() else ""))
            }
            at("POST", "auth", "confirm") -> {
                val pending = challenges[b.s("challenge")]?.takeIf { it.expires > System.currentTimeMillis() && it.attempts < 5 }
                    ?: throw Fail(400, "The code has expired. Start again.")
                if (pending.code.isEmpty() || pending.code != b.s("code")) { pending.attempts++; throw Fail(400, "The code is not correct.") }
                if (pending.purpose == "recover") {
                    if (b.s("password").length !in 6..128) throw Fail(400, "Use a password of 6 to 128 characters.")
                    val u = users.values.first { it.email == pending.email }
                    u.password = hash(b.s("password")); sessions.values.removeAll { it == u.id }; challenges.remove(b.s("challenge"))
                    return signIn(u)
                }
                if (users.values.any { it.username == pending.username || it.email == pending.email }) throw Fail(409, "This username or email is already registered.")
                challenges.remove(b.s("challenge"))
                val u = User("u${users.size + 1}", pending.email, pending.name, pending.username, pending.password).also { users[it.id] = it }
                return signIn(u)
            }
            at("POST", "auth", "login") -> {
                val u = users.values.firstOrNull { it.username == b.s("username") && it.password == hash(b.s("password")) }
                    ?: throw Fail(400, "The username or password is not correct.")
                return signIn(u)
            }
        }
        if (at("DELETE", "devices") && c.bearer.isEmpty()) return removeDevice(b.s("pushToken"))
        val me = user(c)
        fun conversation(id: String) = conversations.firstOrNull { it.id == id && me.id in setOf(it.buyer, it.seller) } ?: throw Fail(404, "Conversation not found.")
        fun row(v: Conversation): Map<String, Any?> {
            val other = users.getValue(v.other(me.id))
            return mapOf("id" to v.id, "itemId" to v.item, "title" to listings.firstOrNull { it.id == v.item }?.fields?.get("title"), "otherName" to other.name,
                "otherUsername" to other.username, "preview" to v.messages.lastOrNull()?.body.orEmpty(), "unread" to v.unread(me.id),
                "updatedAt" to (v.messages.lastOrNull()?.at ?: ""), "blockedByMe" to (me.id in v.blockedBy), "blocked" to v.blockedBy.isNotEmpty())
        }
        fun message(m: Message) = mapOf("id" to m.id, "sequence" to m.sequence, "body" to m.body, "createdAt" to m.at, "mine" to (m.sender == me.id))
        return when {
            at("GET", "session") -> j("user" to userJson(me))
            at("DELETE", "session") -> { sessions.remove(c.bearer); j("signedOut" to true) }
            at("POST", "devices") -> { if (b.s("pushToken").isBlank()) throw Fail(400, "A push token is required."); me.devices += b.s("pushToken"); log("device ${me.username} ${b.s("pushToken")}"); j("registered" to true) }
            at("DELETE", "devices") -> { me.devices -= b.s("pushToken"); j("registered" to false) }
            at("GET", "conversations") -> {
                val mine = conversations.filter { me.id in setOf(it.buyer, it.seller) }.sortedByDescending { it.messages.lastOrNull()?.at.orEmpty() }
                val offset = (c.query["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
                j("conversations" to mine.drop(offset).take(20).map(::row), "unreadTotal" to mine.sumOf { it.unread(me.id) }, "hasMore" to (offset + 20 < mine.size))
            }
            at("POST", "conversations") -> {
                val item = listings.firstOrNull { it.id == b.s("itemId").toLongOrNull() && it.visible } ?: throw Fail(404, "This listing is no longer available.")
                val seller = item.owner ?: throw Fail(400, "This seller can't receive messages.")
                if (seller == me.id) throw Fail(400, "This is your own listing.")
                val v = conversations.firstOrNull { it.item == item.id && it.buyer == me.id }
                    ?: Conversation(java.util.UUID.randomUUID().toString(), item.id, me.id, seller).also { conversations += it }
                j("id" to v.id, "conversation" to row(v))
            }
            at("GET", "conversations", "*") -> {
                val v = conversation(p[1]); val before = c.query["before"]?.toLongOrNull() ?: Long.MAX_VALUE
                val earlier = v.messages.filter { it.sequence < before }
                j("conversation" to row(v), "messages" to earlier.takeLast(50).map(::message), "hasMore" to (earlier.size > 50))
            }
            at("POST", "conversations", "*", "messages") -> {
                val v = conversation(p[1]); val text = b.s("body").trim()
                if (v.blockedBy.isNotEmpty()) throw Fail(403, "Messaging is blocked in this conversation.")
                if (text.isEmpty() || text.length > 4000) throw Fail(400, "Write a message of up to 4000 characters.")
                val m = v.messages.firstOrNull { it.sender == me.id && it.nonce.isNotEmpty() && it.nonce == b.s("nonce") }
                    ?: Message("${v.id}-${v.messages.size + 1}", v.messages.size + 1L, me.id, text, b.s("nonce"), Instant.now().toString()).also {
                        v.messages += it; v.read[me.id] = it.sequence
                        val other = users.getValue(v.other(me.id))
                        other.devices.forEach { device -> log("push $device ${v.id} ${v.unread(other.id)}") }
                    }
                j("message" to message(m))
            }
            at("POST", "conversations", "*", "read") -> {
                val v = conversation(p[1]); v.read[me.id] = maxOf(v.read[me.id] ?: 0, b.s("sequence").toLongOrNull() ?: 0)
                j("unread" to v.unread(me.id))
            }
            at("POST", "conversations", "*", "block") -> {
                val v = conversation(p[1]); if (b.s("blocked") == "true") v.blockedBy += me.id else v.blockedBy -= me.id
                j("conversation" to row(v))
            }
            else -> throw Fail(404, "Not found.")
        }
    }

    /** A signed-out phone removes its push token, which identifies the installation, from every account (added for the device job). */
    private fun removeDevice(pushToken: String): JsonObject {
        users.values.forEach { it.devices -= pushToken }; log("device removed $pushToken"); return j("registered" to false)
    }

    private fun visit(c: Call): JsonObject {
        if (Regex("bot|crawler|spider", RegexOption.IGNORE_CASE).containsMatchIn(c.exchange.requestHeaders.getFirst("User-Agent").orEmpty()))
            return j("recorded" to false, "reason" to "crawler")
        val id = c.body.s("visitorId").ifBlank { throw Fail(400, "A visitor id is required.") }
        val count = (visitors[id] ?: 0) + 1; visitors[id] = count
        log("visit $id $count")
        return j("recorded" to true, "visitorVisitCount" to count)
    }

    private fun apk() = File(System.getProperty("stub.apk") ?: throw Fail(404, "No release.")).takeIf { it.isFile } ?: throw Fail(404, "No release.")

    private fun seed() {
        val seller = User("u1", "seller@example.com", "مریم گلستانی", "@golestan", hash("seller-pass")).also { users[it.id] = it }
        seller.shop = mutableMapOf("slug" to "golestan", "name" to "کارگاه گلستان", "about" to "سفال و بافته‌های دست‌ساز از تهران.", "province" to "tehran", "announcement" to "")
        val buyer = User("u2", "buyer@example.com", "علی خریدار", "@buyer", hash("buyer-pass")).also { users[it.id] = it }
        for (i in 1..45) {
            val d = departments[(i / 2) % departments.size]; val p = if (i % 3 != 0) provinces[0] else provinces[1 + i % 5]
            val (lat, lng) = p[2].split(',').map(String::toDouble)
            val l = Listing(i.toLong(), tokenOf(i.toLong()), seller.id.takeIf { i <= 30 }, mutableMapOf(
                "title" to "${d[2]} $i", "data" to "${d[2]} ساخته‌شده با دست در ${p[1]}. Handmade ${d[3]} from ${p[0]}.", "email" to if (i <= 30) seller.email else "maker$i@example.com",
                "price" to (150_000L + i * 35_000L).toString(), "location" to p[1], "province" to p[0], "category" to "sales", "handmade" to "true",
                "makerName" to if (i <= 30) "کارگاه گلستان" else "هنرمند $i", "materials" to d[1], "dimensions" to "20×30", "preparationDays" to "${i % 10}",
                "madeToOrder" to (i % 2 == 0).toString(), "shipping" to "ارسال با پست پیشتاز", "returns" to "بازگشت تا هفت روز", "department" to d[0],
                "LatLng" to "%.4f,%.4f".format(java.util.Locale.ROOT, lat + (i % 7) * 0.01, lng + (i % 5) * 0.01), "mapPrivacy" to if (i % 4 == 0) "approximate" else "exact",
            ), "2025-01-${"%02d".format(1 + i % 28)}T10:00:00Z")
            l.confirmed = true
            if (i % 4 != 0) repeat(1 + i % 2) { photo(l, png(0x8B4513 + i * 0x0A0A05 + it * 0x203040), "1") }
            listings += l
        }
        listings[0].inquiries += Inquiry("m1", "رضا", "reza@example.com", "آیا رنگ آبی هم دارید؟", "2025-01-05T09:30:00Z")
        conversations += Conversation(java.util.UUID.randomUUID().toString(), 1, buyer.id, seller.id).apply {
            messages += Message("c1-1", 1, buyer.id, "سلام، این محصول موجود است؟", "", "2025-01-06T08:00:00Z")
            messages += Message("c1-2", 2, seller.id, "بله، موجود است.", "", "2025-01-06T08:05:00Z")
            read[buyer.id] = 1; read[seller.id] = 2
        }
    }

    companion object {
        private var running: MarketplaceStubServer? = null
        private val provinces = listOf(
            // key, label, center, south, west, north, east
            listOf("tehran", "تهران", "35.6892,51.3890", "34.9", "50.3", "36.3", "53.2"),
            listOf("isfahan", "اصفهان", "32.6546,51.6680", "30.7", "49.6", "34.5", "55.5"),
            listOf("fars", "فارس", "29.5918,52.5837", "27.0", "50.6", "31.7", "55.6"),
            listOf("gilan", "گیلان", "37.2808,49.5832", "36.6", "48.5", "38.5", "50.6"),
            listOf("razavi-khorasan", "خراسان رضوی", "36.2972,59.6067", "33.8", "56.3", "37.7", "61.3"),
            listOf("east-azerbaijan", "آذربایجان شرقی", "38.0800,46.2919", "36.8", "45.0", "39.8", "48.4"),
        )
        private val departments = listOf(
            listOf("ceramics", "سفال و سرامیک", "کاسه سفالی", "ceramic bowl"), listOf("textiles", "گلیم و بافته", "گلیم دستباف", "handwoven kilim"),
            listOf("jewelry", "زیورآلات", "گردنبند فیروزه", "turquoise necklace"), listOf("woodwork", "چوب و منبت", "جعبه منبت", "carved wooden box"),
            listOf("leather", "چرم", "کیف چرمی", "leather bag"), listOf("painting", "نقاشی و مینیاتور", "تابلو مینیاتور", "miniature painting"),
        )
        private val places = listOf(
            "تجریش|Tajrish|35.8045,51.4344", "میدان آزادی|Azadi Square|35.6997,51.3380", "بازار تهران|Tehran Bazaar|35.6751,51.4213", "تهران|Tehran|35.6892,51.3890",
            "نقش جهان|Naqsh-e Jahan|32.6575,51.6776", "جلفا|Jolfa|32.6330,51.6530", "اصفهان|Isfahan|32.6546,51.6680", "حافظیه|Hafezieh|29.6253,52.5476",
            "شیراز|Shiraz|29.5918,52.5837", "ماسوله|Masuleh|37.1548,48.9868", "رشت|Rasht|37.2808,49.5832", "مشهد|Mashhad|36.2972,59.6067",
            "تبریز|Tabriz|38.0800,46.2919", "کندوان|Kandovan|37.7950,46.2470",
        ).map { it.split('|') }

        @Suppress("UNCHECKED_CAST")
        private val lines = System.getProperties().let { synchronized(it) { it.getOrPut("stub.log") { Collections.synchronizedList(mutableListOf<String>()) } } } as MutableList<String>
        /** Lines logged so far: requests, "code <email> <digits>", "mail ...", "push ...". */
        val log: List<String> get() = synchronized(lines) { lines.toList() }

        @Synchronized fun start(): MarketplaceStubServer = running ?: MarketplaceStubServer().also { running = it }

        /** The management token of seeded listing [id]. */
        fun tokenOf(id: Long) = hex(MessageDigest.getInstance("SHA-256").digest("seed-$id".toByteArray())).take(32)

        @JvmStatic fun main(args: Array<String>) { start(); Thread.currentThread().join() }

        private fun log(line: String) { lines += line; println("[stub] $line") }
        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
        private fun JsonObject.s(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
        private fun el(v: Any?): JsonElement = when (v) {
            null -> JsonNull; is JsonElement -> v; is String -> JsonPrimitive(v); is Number -> JsonPrimitive(v); is Boolean -> JsonPrimitive(v)
            is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to el(it.value) })
            is Iterable<*> -> JsonArray(v.map(::el)); else -> JsonPrimitive(v.toString())
        }
        private fun j(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to el(it.second) })

        /** A 16×16 PNG of one colour. */
        private fun png(rgb: Int): ByteArray {
            val pixels = ByteArrayOutputStream()
            DeflaterOutputStream(pixels).use { out -> repeat(16) { out.write(0); repeat(16) { out.write(rgb shr 16 and 255); out.write(rgb shr 8 and 255); out.write(rgb and 255) } } }
            val file = ByteArrayOutputStream(); val data = DataOutputStream(file)
            data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
            fun chunk(type: String, body: ByteArray) {
                val typed = type.toByteArray() + body
                data.writeInt(body.size); data.write(typed); data.writeInt(CRC32().apply { update(typed) }.value.toInt())
            }
            chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(16).putInt(16).put(8).put(2).put(0).put(0).put(0).array())
            chunk("IDAT", pixels.toByteArray()); chunk("IEND", ByteArray(0))
            return file.toByteArray()
        }
    }
}
