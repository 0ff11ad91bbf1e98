/*
 * Renders the editable marketplace listing form as one scrolling Compose column bound to a
 * MarketplaceViewModel draft. It also handles gallery and camera photo import, map pin selection,
 * and a review dialog shown before submission. Every field edit goes through vm.updateDraft with a
 * copied draft, so the view model owns all form data and the composable keeps only short-lived UI
 * flags. Photos are capped at eight in total, counting server photos not marked removed plus newly
 * imported local paths. The remaining count gates both pickers and trims each import. Submission
 * first runs draft.validation(), then shows the review dialog, and only the dialog's confirm
 * button calls vm.submitDraft.
 */
package com.mironix.android

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ListingForm(vm: MarketplaceViewModel) {
    // This is read once per composition. Field callbacks copy from this snapshot, while the
    // asynchronous import and map callbacks re-read vm.draft so they apply to the draft as it is
    // when they finish.
    val draft = vm.draft
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These UI flags use remember and are lost on configuration change. Only cameraPath uses
    // rememberSaveable, because it must survive the activity being recreated while the external
    // camera app is in front.
    var importing by remember { mutableStateOf(false) }
    var photoError by remember { mutableStateOf<String?>(null) }
    var cameraPath by rememberSaveable { mutableStateOf<String?>(null) }
    var showMap by remember { mutableStateOf(false) }
    var showReview by remember { mutableStateOf(false) }
    // Server photos whose "field" key is in draft.removed no longer count toward the limit.
    // Example: three existing photos, one of them removed, plus two new local photos give
    // existingCount 2 and remaining 8 - 2 - 2 = 4.
    val existingCount = draft.existing.count { text(it, "field") !in draft.removed }
    // remaining can go negative when the draft already holds more than eight photos. It is clamped
    // where it feeds take, and the buttons compare it with zero.
    val remaining = 8 - existingCount - draft.photos.size
    fun importUris(selected: List<Uri>) {
        // The system picker allows up to eight, but only the first remaining selections are
        // imported and the rest are dropped without a message. When remaining is zero or negative,
        // nothing is imported and the flags stay untouched.
        val available = selected.take(remaining.coerceAtLeast(0))
        if (available.isEmpty()) return
        // Setting importing disables the whole form and shows the progress bar. Clearing
        // photoError hides any earlier message before the new attempt.
        importing = true
        photoError = null
        scope.launch {
            try {
                // Photos are imported one after another. If any one throws, none of the batch is
                // added, because the draft is updated only after the whole map succeeds.
                val imported = available.map { importMarketplacePhoto(context, it) }
                // vm.draft is read again here instead of the captured draft, so edits made while
                // the import was running are kept.
                vm.updateDraft(vm.draft.copy(photos = vm.draft.photos + imported))
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                photoError = tr(
                    "Could not prepare these photos. Choose images smaller than 30 MB.",
                    "آماده‌سازی عکس انجام نشد. عکس‌های کوچک‌تر از ۳۰ مگابایت انتخاب کنید.",
                )
            } finally {
                importing = false
                // The camera capture file is deleted after every import, whether it succeeded or
                // failed. When cameraPath is null, as after a gallery pick with no capture
                // pending, nothing is deleted.
                cameraPath?.let { File(it).delete() }
                cameraPath = null
            }
        }
    }
    // The callback receives the chosen Uris, or an empty list when the user backs out. importUris
    // returns early on an empty list.
    val pickPhotos = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 8),
    ) { importUris(it) }
    // captured is true only when the camera app reports that it wrote the image to the Uri passed
    // to launch.
    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { captured ->
        if (captured) cameraPath?.let {
            // The same authority used in launchCamera rebuilds the content Uri for the saved temp
            // file. This lets the capture be imported through the same path as gallery picks.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.photos", File(it))
            importUris(listOf(uri))
        } else {
            // On cancel or failure, the empty temp file is removed and the path forgotten, so the
            // next capture starts fresh.
            cameraPath?.let { File(it).delete() }
            cameraPath = null
        }
    }
    // Every input and button below is disabled while the view model is busy or a photo import is
    // running, so the draft cannot change under either.
    val enabled = !vm.busy && !importing
    fun launchCamera() {
        // Captures go to a camera folder under the app cache, and mkdirs does nothing when the
        // folder already exists. createTempFile gives each capture a unique name.
        val folder = File(context.cacheDir, "camera").apply { mkdirs() }
        val file = File.createTempFile("capture-", ".jpg", folder)
        // The path is stored before launching because the result callback reads cameraPath to find
        // the file.
        cameraPath = file.path
        // If the FileProvider lookup or the launch throws, for example when no activity handles
        // the capture intent, the message is shown and the temp file is removed so no stray file
        // remains.
        try {
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.photos", file)
            takePicture.launch(uri)
        } catch (_: Exception) {
            photoError = tr("No camera app is available.", "برنامه دوربین در دسترس نیست.")
            file.delete()
            cameraPath = null
        }
    }

    // imePadding combined with verticalScroll keeps the focused field reachable above the
    // keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A blank draft.token marks a new listing, and a non-blank one means an existing listing
        // is being edited. In edit mode the email field is also hidden and the State picker is
        // locked.
        Text(
            tr(
                if (draft.token.isBlank()) "Introduce your handmade product" else "Edit listing",
                if (draft.token.isBlank()) "معرفی دست‌ساخته شما" else "ویرایش محصول",
            ),
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            tr(
                "Your draft is saved on this device as you type.",
                "پیش‌نویس هنگام نوشتن در این دستگاه ذخیره می‌شود.",
            ),
            style = MaterialTheme.typography.bodySmall,
        )

        // Without config, neither picker can render, and the map and review buttons stay disabled.
        // On error, the empty state offers a retry through vm.loadConfig; otherwise a loading
        // indicator is shown.
        if (vm.config == null) {
            if (vm.configError) {
                EmptyState(
                    tr("Connect to load locations and departments.", "برای دریافت استان‌ها و دسته دست‌ساخته‌ها به اینترنت متصل شوید."),
                    onAction = { vm.loadConfig() },
                )
            } else Loading()
        }
        // State is editable only for new listings. A selection goes through draft.inProvince
        // instead of a plain copy.
        vm.config?.let { config ->
            OptionPicker(
                tr("State", "استان"),
                draft.place,
                config.places,
                enabled = enabled && draft.token.isBlank(),
            ) { key -> vm.updateDraft(draft.inProvince(key)) }
            // Departments come from the "sales" entry of config.departments. A missing entry
            // yields an empty list instead of failing.
            OptionPicker(
                tr("Department", "دسته دست‌ساخته"),
                draft.department,
                config.departments["sales"].orEmpty(),
                enabled = enabled,
            ) { key -> vm.updateDraft(draft.copy(department = key)) }
        }

        OutlinedTextField(
            draft.title,
            { vm.updateDraft(draft.copy(title = it)) },
            label = { Text(tr("Product name", "نام محصول")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            textStyle = contentTextStyle(draft.title),
        )
        OutlinedTextField(
            draft.description,
            { vm.updateDraft(draft.copy(description = it)) },
            label = { Text(tr("Description", "توضیحات")) },
            modifier = Modifier.fillMaxWidth(),
            minLines = 5,
            enabled = enabled,
            textStyle = contentTextStyle(draft.description),
        )
        if (draft.token.isBlank()) OutlinedTextField(
            draft.email,
            { vm.updateDraft(draft.copy(email = it)) },
            label = { Text(tr("Contact email", "ایمیل تماس")) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            enabled = enabled,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            textStyle = contentTextStyle(draft.email),
        )
        // The decimal keyboard only suggests the input type. The price is stored exactly as typed.
        OutlinedTextField(
            draft.price,
            { vm.updateDraft(draft.copy(price = it)) },
            label = { Text(tr("Price", "قیمت")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        OutlinedTextField(
            draft.location,
            { vm.updateDraft(draft.copy(location = it)) },
            label = { Text(tr("City", "شهر")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            textStyle = contentTextStyle(draft.location),
        )
        Text(tr("Made by you", "داستان ساخت و شرایط فروش"), style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            draft.makerName,
            { vm.updateDraft(draft.copy(makerName = it)) },
            label = { Text(tr("Maker or workshop", "سازنده یا کارگاه")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        )
        OutlinedTextField(
            draft.materials,
            { vm.updateDraft(draft.copy(materials = it)) },
            label = { Text(tr("Materials, techniques, production", "جنس، روش ساخت و تولید")) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        )
        OutlinedTextField(
            draft.dimensions,
            { vm.updateDraft(draft.copy(dimensions = it)) },
            label = { Text(tr("Dimensions / weight", "اندازه یا وزن")) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        )
        OutlinedTextField(
            draft.preparationDays,
            { vm.updateDraft(draft.copy(preparationDays = it)) },
            label = { Text(tr("Preparation days", "زمان آماده‌سازی (روز)")) },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            enabled = enabled,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                draft.madeToOrder,
                { vm.updateDraft(draft.copy(madeToOrder = it)) },
                enabled = enabled,
            )
            Text(
                tr(
                    "Made to order / personalization available",
                    "پس از سفارش ساخته می‌شود / قابل شخصی‌سازی است",
                ),
                modifier = Modifier.weight(1f),
            )
        }
        OutlinedTextField(
            draft.shipping,
            { vm.updateDraft(draft.copy(shipping = it)) },
            label = { Text(tr("Shipping or delivery terms", "شرایط ارسال یا تحویل")) },
            modifier = Modifier.fillMaxWidth(),
            minLines = 3,
            enabled = enabled,
        )
        OutlinedTextField(
            draft.returns,
            { vm.updateDraft(draft.copy(returns = it)) },
            label = { Text(tr("Refund and return terms", "شرایط بازگشت و بازگردانی وجه")) },
            modifier = Modifier.fillMaxWidth(),
            minLines = 3,
            enabled = enabled,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                draft.handmade,
                { vm.updateDraft(draft.copy(handmade = it)) },
                enabled = enabled,
            )
            Text(
                tr(
                    "I or my named workshop made or artistically finished this product. It is not mass-produced resale.",
                    "این محصول را خودم یا کارگاه معرفی‌شده‌ام ساخته یا به‌طور هنری تکمیل کرده‌ایم؛ بازفروشی کالای کارخانه‌ای نیست.",
                ),
                modifier = Modifier.weight(1f),
            )
        }
        Text(
            tr(
                "Arrange purchases through messages. Mironix does not collect payments or provide automatic refunds. Sales terms cannot override applicable buyer rights.",
                "خرید را در پیام‌ها هماهنگ کنید. فانزی در این نسخه وجه دریافت نمی‌کند و بازپرداخت خودکار ندارد. شرایط فروش نباید حقوق قانونی خریدار را محدود کند.",
            ),
            style = MaterialTheme.typography.bodySmall,
        )

        // used equals existingCount plus draft.photos.size, derived back from remaining. With the
        // earlier example it is 4.
        val used = 8 - remaining
        Text(tr("Photos ($used/8)", "عکس‌ها ($used/۸)"), style = MaterialTheme.typography.titleMedium)
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // This applies the same removed filter as existingCount, so the tiles shown match the
            // count in the heading.
            draft.existing.filter { text(it, "field") !in draft.removed }.forEach { photo ->
                Column(Modifier.width(120.dp)) {
                    // The thumbnail value is preferred, with the src value passed as the third
                    // argument to text. The chosen value then goes through marketImageUrl before
                    // loading.
                    AsyncImage(
                        marketImageUrl(text(photo, "thumbnail", text(photo, "src"))),
                        tr("Listing photo", "عکس محصول"),
                        Modifier.size(120.dp),
                        contentScale = ContentScale.Crop,
                    )
                    // A status of "1" or "true" shows Approved, "2" shows Rejected, and any other
                    // value shows Pending review.
                    Text(
                        when (text(photo, "status")) {
                            "1", "true" -> tr("Approved", "تأیید شده")
                            "2" -> tr("Rejected", "رد شده")
                            else -> tr("Pending review", "در انتظار بررسی")
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Removing a server photo only adds its "field" key to draft.removed. The
                    // photo stays in draft.existing, but it leaves this row and frees one slot in
                    // remaining.
                    TextButton(
                        { vm.updateDraft(draft.copy(removed = draft.removed + text(photo, "field"))) },
                        enabled = enabled,
                    ) { Text(tr("Remove", "حذف")) }
                }
            }
            draft.photos.forEach { path ->
                Column(Modifier.width(120.dp)) {
                    AsyncImage(
                        File(path),
                        tr("Selected photo", "عکس انتخاب‌شده"),
                        Modifier.size(120.dp),
                        contentScale = ContentScale.Crop,
                    )
                    // Removing a new photo drops its path from draft.photos. The file itself is
                    // not touched here.
                    TextButton(
                        { vm.updateDraft(draft.copy(photos = draft.photos - path)) },
                        enabled = enabled,
                    ) { Text(tr("Remove", "حذف")) }
                }
            }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons turn off once remaining reaches zero, so no picker opens when no slot
            // is left.
            OutlinedButton(
                { pickPhotos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                enabled = enabled && remaining > 0,
            ) { Text(tr("Gallery", "گالری")) }
            OutlinedButton(
                ::launchCamera,
                enabled = enabled && remaining > 0,
            ) { Text(tr("Camera", "دوربین")) }
        }
        if (importing) LinearProgressIndicator(Modifier.fillMaxWidth())
        photoError?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // The map needs config because the place centers from it supply the starting point when no
        // pin is set.
        OutlinedButton({ showMap = true }, Modifier.fillMaxWidth(), enabled = enabled && vm.config != null) {
            Text(
                tr(
                    if (draft.pin.isBlank()) "Add map location (optional)" else "Change map location",
                    if (draft.pin.isBlank()) "افزودن موقعیت روی نقشه (اختیاری)" else "تغییر موقعیت روی نقشه",
                ),
            )
        }
        // The approximate option and the remove link only apply when a pin is set. Clearing the
        // pin to an empty string hides them again.
        if (draft.pin.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    draft.approximate,
                    { vm.updateDraft(draft.copy(approximate = it)) },
                    enabled = enabled,
                )
                Text(
                    tr(
                        "Show an approximate location publicly",
                        "نمایش موقعیت تقریبی به دیگران",
                    ),
                    modifier = Modifier.weight(1f),
                )
            }
            TextButton({ vm.updateDraft(draft.copy(pin = "")) }, enabled = enabled) {
                Text(tr("Remove location", "حذف موقعیت"))
            }
        }

        Text(
            tr(
                "Post accurate, lawful listings. Your listing and photos appear after moderation. Do not put private information in the public description.",
                "محصول دقیق و قانونی ثبت کنید. محصول و عکس‌ها پس از بررسی نمایش داده می‌شوند. اطلاعات خصوصی را در توضیحات عمومی ننویسید.",
            ),
            style = MaterialTheme.typography.bodySmall,
        )
        Button(
            {
                // validation returns null when the draft may be submitted and a message otherwise.
                // The message reuses the photoError text shown under the photo buttons.
                val validation = draft.validation()
                if (validation != null) photoError = validation
                else showReview = true
            },
            Modifier.fillMaxWidth(),
            enabled = enabled && vm.config != null,
        ) {
            Text(
                tr(
                    if (draft.token.isBlank()) "Review listing" else "Review changes",
                    if (draft.token.isBlank()) "بررسی محصول" else "بررسی تغییرات",
                ),
            )
        }
    }

    if (showReview) {
        // The dialog previews the title, at most the first 1,000 characters of the description,
        // the price, the email and the photo count. Only the confirm button both closes the dialog
        // and calls vm.submitDraft; Edit and dismiss just return to the form.
        AlertDialog(
            onDismissRequest = { showReview = false },
            title = { Text(tr("Review before submitting", "پیش از ثبت محصول را بررسی کنید")) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                ) {
                    Text(draft.title, style = contentTextStyle(draft.title, MaterialTheme.typography.titleMedium))
                    Text(draft.description.take(1_000), style = contentTextStyle(draft.description))
                    Text(draft.price)
                    Text(draft.email, style = contentTextStyle(draft.email))
                    // This is the same count as the heading's used value, recomputed from
                    // remaining.
                    val used = 8 - remaining
                    Text(
                        tr(
                            "$used photos. Your listing will be reviewed before publication.",
                            "$used عکس. محصول پیش از انتشار بررسی می‌شود.",
                        ),
                    )
                }
            },
            confirmButton = {
                TextButton({ showReview = false; vm.submitDraft() }) {
                    Text(tr("Submit for review", "ثبت برای بررسی"))
                }
            },
            dismissButton = { TextButton({ showReview = false }) { Text(tr("Edit", "ویرایش")) } },
        )
    }

    if (showMap) {
        // The initial center is the existing pin, otherwise the center of the selected place from
        // config, otherwise the fixed fallback string. Choosing a pin writes it into the latest
        // vm.draft and closes the dialog. The other value callback does nothing, and dismissing
        // only closes the dialog.
        MarketMapDialog(
            emptyList(),
            draft.pin.ifBlank {
                vm.config?.places?.firstOrNull { it.key == draft.place }?.center ?: Brand.center
            },
            draft.place,
            true,
            draft.pin,
            { pin -> vm.updateDraft(vm.draft.copy(pin = pin)); showMap = false },
            { _ -> },
            { showMap = false },
        )
    }
}
