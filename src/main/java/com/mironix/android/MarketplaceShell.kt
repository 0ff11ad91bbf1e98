/*
 * Compose pieces for the app's frame: a theme, a header and bottom bar, status rows, an option
 * picker and the "more" tab. MarketplaceTheme and contentTextStyle share one iransans FontFamily.
 * The theme puts it on every typography style, while contentTextStyle overrides font and direction
 * per string, so left-to-right text drops back to the default font. Most pieces are stateless and
 * report taps through callbacks. OptionPicker and MoreScreen keep their own state, and MoreScreen
 * reads config, configError, loadConfig and announce from MarketplaceViewModel.
 */
package com.mironix.android

import android.content.ActivityNotFoundException
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

/**
 * Built once at file level, so the theme and contentTextStyle hand Compose the same FontFamily
 * instance.
 */
private val iransans = FontFamily(Font(R.font.iransans))

/** The activity's colors with every text style in the iransans font. */
@Composable
fun MarketplaceTheme(content: @Composable () -> Unit) {
    // Read from the enclosing theme, so each copy keeps its size, weight and spacing and changes
    // only the font.
    val base = MaterialTheme.typography
    // Keyed on the base typography, so the fifteen copies are made again only when that object
    // changes, not on every recomposition.
    val typography = remember(base) {
        fun TextStyle.font() = copy(fontFamily = iransans)
        with(base) {
            // The arguments are positional, so their order must match the Typography constructor's
            // display, headline, title, body and label order, or styles land in the wrong slots.
            Typography(
                displayLarge.font(), displayMedium.font(), displaySmall.font(), headlineLarge.font(), headlineMedium.font(),
                headlineSmall.font(), titleLarge.font(), titleMedium.font(), titleSmall.font(), bodyLarge.font(),
                bodyMedium.font(), bodySmall.font(), labelLarge.font(), labelMedium.font(), labelSmall.font(),
            )
        }
    }
    // The current color scheme is passed through unchanged, so only typography differs from the
    // enclosing theme.
    MaterialTheme(colorScheme = MaterialTheme.colorScheme, typography = typography, content = content)
}

/**
 * The first letter decides: Persian or Arabic script reads right to left in iransans, other
 * letters left to right in the default font. Text without letters keeps the given style.
 */
@Composable
@ReadOnlyComposable
fun contentTextStyle(text: String, style: TextStyle = LocalTextStyle.current): TextStyle {
    // Leading digits and punctuation are skipped, so in "42 abc" the letter a decides. A string
    // with no letter, such as "1,200", returns the style untouched.
    val first = text.firstOrNull(Char::isLetter) ?: return style
    val direction = Character.getDirectionality(first)
    // Hebrew letters report RIGHT_TO_LEFT and Arabic-script letters report RIGHT_TO_LEFT_ARABIC.
    // Both count as right to left, so both also get iransans.
    val rtl = direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
    // Each branch sets both font and direction, so a style that arrives with iransans and Rtl is
    // reset for Latin text.
    return style.copy(fontFamily = if (rtl) iransans else FontFamily.Default, textDirection = if (rtl) TextDirection.Rtl else TextDirection.Ltr)
}

/**
 * One enabled flag is shared by every button, so back, post, messages and profile are blocked
 * together.
 */
@Composable
fun MarketplaceHeader(
    showBack: Boolean,
    enabled: Boolean,
    signedIn: Boolean,
    unread: Int,
    onBack: () -> Unit,
    onPost: () -> Unit,
    onMessages: () -> Unit,
    onProfile: () -> Unit,
) {
    Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (showBack) IconButton(onBack, enabled = enabled) { Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Back", "بازگشت")) }
            // A weight of 1 gives the name the free width and pushes the buttons to the end of the
            // row.
            Text(Brand.name, Modifier.weight(1f).padding(horizontal = 12.dp), MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge)
            TextButton(onPost, enabled = enabled) { Text(tr("Post", "ثبت محصول")) }
            IconButton(onMessages, enabled = enabled) {
                // No badge is shown at zero or below, and counts above 99 are capped: 7 shows "7"
                // and 150 shows "99+".
                BadgedBox({ if (unread > 0) Badge { Text(if (unread > 99) "99+" else "$unread") } }) {
                    Icon(painterResource(R.drawable.ic_messages), tr("Messages", "پیام‌ها"))
                }
            }
            IconButton(onProfile, enabled = enabled) {
                // Only the content description changes with signedIn; the icon and the onProfile
                // call stay the same.
                Icon(Icons.Filled.AccountCircle, if (signedIn) tr("Account", "حساب من") else tr("Sign in", "ورود"))
            }
        }
    }
}

/** The tabs MarketplaceViewModel knows; "more" and unknown screens show MoreScreen. */
@Composable
fun MarketplaceBottomNavigation(selected: String, enabled: Boolean, onSelect: (String) -> Unit) {
    // A tab is highlighted only when selected equals its key, so a screen key outside these five
    // highlights no tab.
    NavigationBar {
        listOf(
            Triple("browse", Icons.Filled.Home, tr("Browse", "بازار")),
            Triple("saved", Icons.Filled.Favorite, tr("Saved", "ذخیره‌ها")),
            Triple("post", Icons.Filled.AddCircle, tr("Post", "ثبت")),
            Triple("manage", Icons.AutoMirrored.Filled.List, tr("My listings", "محصولات من")),
            Triple("more", Icons.Filled.Menu, tr("More", "بیشتر")),
        ).forEach { (key, icon, label) ->
            NavigationBarItem(selected == key, { onSelect(key) }, { Icon(icon, null) }, enabled = enabled, label = { Text(label) })
        }
    }
}

/**
 * The message goes through contentTextStyle, so its font and direction follow its own first letter
 * rather than the app's layout.
 */
@Composable
fun Banner(text: String, isError: Boolean, onDismiss: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    Surface(Modifier.fillMaxWidth(), color = if (isError) colors.errorContainer else colors.secondaryContainer) {
        Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, Modifier.weight(1f).padding(vertical = 8.dp), style = contentTextStyle(text, MaterialTheme.typography.bodyMedium))
            TextButton(onDismiss) { Text(tr("Dismiss", "بستن")) }
        }
    }
}

/**
 * The retry button appears only when onAction is given; without it this is a plain message.
 */
@Composable
fun EmptyState(text: String, onAction: (() -> Unit)? = null) {
    Column(Modifier.fillMaxWidth().padding(24.dp), Arrangement.spacedBy(12.dp), Alignment.CenterHorizontally) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (onAction != null) OutlinedButton(onAction) { Text(tr("Try again", "تلاش دوباره")) }
    }
}

@Composable
fun Loading() {
    Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) { CircularProgressIndicator() }
}

/**
 * A smaller, thinner spinner than Loading, with less padding, for a row inside a list.
 */
@Composable
fun MarketplaceLoadingItem() {
    Box(Modifier.fillMaxWidth().padding(8.dp), Alignment.Center) { CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp) }
}

/** A button showing the chosen label; it opens a dialog of radio rows. onSelect and choices are the same callback. */
@Composable
fun OptionPicker(
    title: String,
    selected: String,
    options: List<MarketOption>,
    enabled: Boolean = true,
    choices: ((String) -> Unit)? = null,
    onSelect: (String) -> Unit = { choices?.invoke(it) },
) {
    // This uses plain remember, not rememberSaveable, so an open dialog does not survive activity
    // recreation.
    val show = remember { mutableStateOf(false) }
    // The button is disabled when there are no options, so the dialog cannot open empty.
    OutlinedButton({ show.value = true }, Modifier.fillMaxWidth(), enabled = enabled && options.isNotEmpty()) {
        // When no option's key equals selected, for example when selected is blank, the label
        // falls back to the choose prompt.
        Text("$title: ${options.firstOrNull { it.key == selected }?.label ?: tr("Choose", "انتخاب کنید")}")
    }
    if (show.value) AlertDialog(
        onDismissRequest = { show.value = false },
        confirmButton = { TextButton({ show.value = false }) { Text(tr("Close", "بستن")) } },
        title = { Text(title) },
        text = {
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // One row is built per option, by index. Each row receives the options, onSelect,
                // the show flag and the selected key.
                items(
                    options.size,
                    OptionPickerItemKey({ (it as MarketOption).key }, options),
                    OptionPickerItemContentType(OptionPickerNullContentType, options),
                ) { index -> OptionPickerItemContent(options, onSelect, show, selected).invoke(this, index) }
            }
        },
    )
}

/** The account form's codes (the server sends its own messages); any other code, "" included, gets the generic text. */
fun chatFailureText(code: String): String = when (code) {
    "invalid_name" -> tr("Enter your name, up to 80 characters.", "نام خود را حداکثر با ۸۰ نویسه وارد کنید.")
    "invalid_username" -> tr("Username: @ then 3–32 lowercase letters, digits or _.", "نام کاربری: @ و سپس ۳ تا ۳۲ حرف کوچک لاتین، رقم یا _.")
    "invalid_email" -> tr("Enter a valid email address.", "ایمیل معتبر وارد کنید.")
    "invalid_code" -> tr("Enter the 6-digit code sent to your email.", "کد ۶ رقمی ارسال‌شده به ایمیل را وارد کنید.")
    "invalid_password" -> tr("The password must be 6 to 128 characters.", "رمز عبور باید ۶ تا ۱۲۸ نویسه باشد.")
    else -> tr("Could not reach messages. Check your connection and try again.", "پیام‌ها در دسترس نیست. اتصال را بررسی و دوباره تلاش کنید.")
}

/** The "more" tab: the guides from config and the support contact form. */
@Composable
fun MoreScreen(vm: MarketplaceViewModel) {
    // Captured during composition, because the click lambda runs later and needs the context to
    // start the browser.
    val context = LocalContext.current
    // Holds the key of the expanded guide, or empty for none. rememberSaveable keeps it across
    // recreation.
    val open = rememberSaveable { mutableStateOf("") }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { Text(tr("Guides and support", "راهنما و پشتیبانی"), style = MaterialTheme.typography.headlineSmall) }
        val config = vm.config
        // While config is null, one row shows either a spinner or a failure message whose retry
        // calls loadConfig. The guide items below are empty until config arrives.
        if (config == null) item { if (vm.configError) EmptyState(tr("Guides could not load.", "راهنماها بارگیری نشد."), { vm.loadConfig() }) else Loading() }
        // A tap opens a guide's sections and closes the one open before.
        items(config?.guides.orEmpty()) { guide ->
            Card(Modifier.fillMaxWidth().clickable { open.value = if (open.value == guide.key) "" else guide.key }) {
                Column(Modifier.padding(16.dp), Arrangement.spacedBy(8.dp)) {
                    Row { MoreGuideTitle(guide) }
                    // The intro shows whether or not the guide is open; only the sections depend
                    // on open.
                    if (guide.intro.isNotBlank()) Text(guide.intro, style = MaterialTheme.typography.bodyMedium)
                    // Sections render only for the guide whose key is held in open, so at most one
                    // guide is expanded.
                    if (open.value == guide.key) guide.sections.forEach { section ->
                        Text(section.title, style = MaterialTheme.typography.titleSmall)
                        section.paragraphs.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    }
                }
            }
        }
        item {
            // The form opens only in the default browser; without one, the address is shown instead.
            Button({
                // Only ActivityNotFoundException is caught. The announced address is built from
                // the same "support" and 0 arguments as the open call.
                try { openSecureContactForm(context, "support", 0) } catch (_: ActivityNotFoundException) {
                    vm.announce(tr("Open ${secureContactUrl("support", 0)} in a browser to contact support.", "برای تماس با پشتیبانی ${secureContactUrl("support", 0)} را در مرورگر باز کنید."))
                }
            }) { Text(tr("Contact support", "تماس با پشتیبانی")) }
        }
    }
}
