/*
 * Holds the editable state of a handmade-product listing form and moves it between three shapes: a
 * flat key/value map, a JSON string for storage, and a user-facing validation message. serialize()
 * builds on fields() and adds the token, photo paths, existing photo rows and removed set. parse()
 * reads the same keys back and drops photo paths whose files no longer exist. validation() works
 * on the raw properties and uses neither of the other two.
 */
package com.mironix.android

import android.util.Patterns
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

data class ListingDraft(
    val title: String = "",
    val description: String = "",
    val email: String = "",
    val price: String = "",
    val location: String = "",
    val place: String = Brand.defaultPlace,
    val category: String = "sales",
    val department: String = "",
    val pin: String = "",
    val approximate: Boolean = false,
    val photos: List<String> = emptyList(),
    val token: String = "",
    val existing: List<JsonObject> = emptyList(),
    val removed: Set<String> = emptySet(),
    val makerName: String = "",
    val materials: String = "",
    val dimensions: String = "",
    val preparationDays: String = "0",
    val madeToOrder: Boolean = false,
    val shipping: String = "",
    val returns: String = "",
    val handmade: Boolean = false
) {
    /**
     * Keys are the wire names, not the property names: description is written as data, place as
     * province, pin as LatLng, and approximate as mapPrivacy with the value approximate or exact.
     * Booleans become the strings true or false, which is the form parse() compares against, and
     * linkedMapOf keeps this insertion order.
     */
    fun fields(): LinkedHashMap<String, String> = linkedMapOf(
        "title" to title.trim(),
        "data" to description.trim(),
        "email" to email.trim().normalizedDigits(),
        "price" to price.trim().normalizedDigits(),
        "location" to location.trim(),
        "province" to place,
        "category" to "sales",
        "handmade" to handmade.toString(),
        "makerName" to makerName.trim(),
        "materials" to materials.trim(),
        "dimensions" to dimensions.trim(),
        "preparationDays" to preparationDays.trim().normalizedDigits(),
        "madeToOrder" to madeToOrder.toString(),
        "shipping" to shipping.trim(),
        "returns" to returns.trim(),
        "department" to department,
        "LatLng" to pin,
        "mapPrivacy" to if (approximate) "approximate" else "exact"
    )

    /**
     * The form fields go in first, then the extra state, so the JSON key order is the fields()
     * order followed by token, photos, existing and removed.
     */
    fun serialize(): String = buildJsonObject {
        fields().forEach { (key, value) -> put(key, value) }
        put("token", token)
        put("photos", JsonArray(photos.map { JsonPrimitive(it) }))
        // Existing rows are embedded as they are, while photos and removed become arrays of
        // strings that parse() reads back through strings().
        put("existing", JsonArray(existing))
        put("removed", JsonArray(removed.map { JsonPrimitive(it) }))
    }.toString()

    /**
     * Returns the message for the first failing rule, or null when all pass. The when order
     * decides which single message is shown: a short title is reported even if the price is also
     * missing.
     */
    fun validation(): String? = when {
        title.trim().length < 3 -> tr("Use at least 3 characters for the title.", "عنوان باید حداقل ۳ حرف باشد.")
        description.trim().length < 5 -> tr("Add a description of at least 5 characters.", "توضیحات باید حداقل ۵ حرف باشد.")
        // The email is only required while token is empty.
        token.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email.trim().normalizedDigits()).matches() -> tr("Enter a valid email address for your management link.", "ایمیل معتبر برای دریافت لینک مدیریت وارد کنید.")
        department.isBlank() -> tr("Choose a department.", "دسته دست‌ساخته را انتخاب کنید.")
        makerName.trim().length < 2 || materials.trim().length < 2 -> tr("Add your maker name and materials.", "نام هنرمند یا کارگاه و مواد محصول را کامل کنید.")
        // Both comma separators are stripped before parsing, so 1,250,000 becomes 1250000 and
        // passes. A value of 0, a blank value or anything above 10^12 gives null and returns the
        // message.
        price.normalizedDigits().replace(",", "").replace("٬", "").trim().toLongOrNull()?.takeIf { it in 1..1_000_000_000_000 } == null -> tr("Enter the price in toman.", "قیمت معتبر به تومان وارد کنید.")
        // A value such as 3 passes; 121 or non-numeric text fails because toIntOrNull or the
        // 0..120 check yields null.
        preparationDays.normalizedDigits().toIntOrNull()?.takeIf { it in 0..120 } == null -> tr("Preparation time must be 0–120 days.", "زمان آماده‌سازی باید بین صفر تا ۱۲۰ روز باشد.")
        shipping.trim().length < 8 || returns.trim().length < 8 -> tr("Explain delivery and cancellation/return terms.", "روش ارسال و شرایط لغو و بازگشت را توضیح دهید.")
        !handmade -> tr("Confirm that this is your handmade work.", "دست‌ساز بودن محصول خود یا کارگاهتان را تأیید کنید.")
        // An existing photo still counts unless its field value is in removed. For example, with
        // no new photos, existing rows a and b, and removed = {a, b}, nothing remains and the
        // message is returned.
        photos.isEmpty() && existing.none { it.text("field") !in removed } -> tr("Add at least one real product photo.", "دست‌کم یک عکس واقعی محصول لازم است.")
        else -> null
    }

    companion object {
        /**
         * Any failure inside runCatching returns a blank ListingDraft() instead of throwing. This
         * covers a null source hitting !!, malformed JSON and a non-object root.
         */
        fun parse(source: String?): ListingDraft = runCatching {
            // Reads a JSON array of primitives as strings; anything else yields an empty list.
            fun JsonObject.strings(key: String): List<String> =
                (this[key] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()

            val value = json.parseToJsonElement(source!!).jsonObject
            // photos keeps only paths whose file still exists. approximate, madeToOrder and
            // handmade are true only for the exact strings that fields() writes.
            ListingDraft(
                title = value.text("title"),
                description = value.text("data"),
                email = value.text("email"),
                price = value.text("price"),
                location = value.text("location"),
                place = value.text("province", Brand.defaultPlace),
                category = value.text("category", "sales"),
                department = value.text("department"),
                pin = value.text("LatLng"),
                approximate = value.text("mapPrivacy") == "approximate",
                photos = value.strings("photos").filter { File(it).exists() },
                token = value.text("token"),
                existing = value.rows("existing"),
                removed = value.strings("removed").toSet(),
                makerName = value.text("makerName"),
                materials = value.text("materials"),
                dimensions = value.text("dimensions"),
                preparationDays = value.text("preparationDays", "0"),
                madeToOrder = value.text("madeToOrder") == "true",
                shipping = value.text("shipping"),
                returns = value.text("returns"),
                handmade = value.text("handmade") == "true"
            )
        }.getOrDefault(ListingDraft())
    }
}
