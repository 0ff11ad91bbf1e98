/*
 * Builds the account screens with Compose: sign-in, account creation, password recovery, and a
 * signed-in profile view. The form step comes from `vm.authMode` ("login", "create", "recover"). A
 * non-blank `vm.challenge` switches it to the code-entry step. Name, username, email and code live
 * on the view model. Password and confirmation stay in local remembered state, so they never
 * become view-model fields. On submit, `accountEntryError` checks the visible inputs, and only a
 * null result lets the button call one of the view model's account actions. `AccountScreen`
 * chooses between that form and the profile summary using `vm.signedIn`.
 */
package com.mironix.android

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import java.util.Locale

fun accountUsername(value: String): String {
    val cleaned = value.trim().removePrefix("@").lowercase(Locale.ROOT)
    return "@" + cleaned.take(32)
}

/**
 * Counts Unicode code points instead of UTF-16 chars, so a surrogate-pair emoji counts as one.
 * Example: five emoji are 10 chars but 5 code points, so they fail the inclusive 6..128 range.
 */
fun validAccountPassword(value: String): Boolean {
    val length = value.codePointCount(0, value.length)
    return length in 6..128
}

/**
 * Returns the message of the first failing rule, or null when the current step may be submitted.
 * The `when` stops at the first match, so the order of the branches sets which error the user
 * sees. Each branch checks only the fields that this mode and step actually show.
 */
fun accountEntryError(
    mode: String,
    challenge: Boolean,
    name: String,
    username: String,
    email: String,
    password: String,
    confirmation: String,
    code: String
): String? {
    return when {
        // Name rules apply only when creating before the code step. The length uses UTF-16 chars,
        // the same measure the name field uses for its 80-char cap.
        !challenge && mode == "create" && (name.isBlank() || name.length > 80) ->
            chatFailureText("invalid_name")

        // Requires "@" followed by 3 to 32 lowercase ASCII letters, digits or underscores.
        // Example: "@ab" fails and "@abc" passes. Recovery has no username field, so this rule is
        // skipped there.
        !challenge && mode != "recover" && !Regex("^@[a-z0-9_]{3,32}$").matches(username) ->
            chatFailureText("invalid_username")

        // Email is checked in create and recover, but not in login, which shows no email field.
        // The value is trimmed and passed through `normalizedDigits` before Android's
        // `EMAIL_ADDRESS` pattern is applied.
        !challenge && mode != "login" && !Patterns.EMAIL_ADDRESS.matcher(
            normalizedDigits(email.trim())
        ).matches() ->
            chatFailureText("invalid_email")

        // On the code step, the code must be exactly six ASCII digits after `normalizedDigits`.
        challenge && !Regex("^[0-9]{6}$").matches(normalizedDigits(code)) ->
            chatFailureText("invalid_code")

        // Login only requires a non-empty password, with no length rule. The two branches after
        // this one apply only where a new password is chosen: create before the code step, and
        // recover on the code step. In those conditions `&&` binds tighter than `||`, which groups
        // each mode with its own step.
        mode == "login" && password.isEmpty() -> tr(
            "Enter your password.",
            "رمز عبور خود را وارد کنید."
        )

        (mode == "create" && !challenge || mode == "recover" && challenge) &&
                !validAccountPassword(password) -> chatFailureText("invalid_password")

        (mode == "create" && !challenge || mode == "recover" && challenge) &&
                password != confirmation -> tr(
            "Enter the same password in both fields.",
            "رمز عبور و تکرار آن باید یکسان باشند."
        )

        else -> null
    }
}

/**
 * Password field with a show/hide toggle. An edit longer than 256 chars is dropped whole rather
 * than clipped. Because 256 is above the 128-code-point limit, an over-long password can still be
 * typed and is then reported by validation.
 */
@Composable
private fun AccountPassword(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    visible: Boolean,
    onToggle: () -> Unit,
    enabled: Boolean
) {
    // Read from the composition so the toggle slot follows the current layout direction.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // One toggle lambda is built here and placed in either the leading or the trailing slot below.
    // Its icon and description swap with `visible`.
    val eye: @Composable () -> Unit = {
        IconButton(onClick = onToggle, enabled = enabled) {
            Icon(
                painter = painterResource(
                    if (visible) R.drawable.ic_visibility_off else R.drawable.ic_visibility
                ),
                contentDescription = if (visible) tr(
                    "Hide password",
                    "پنهان کردن رمز عبور"
                ) else tr("Show password", "نمایش رمز عبور"),
                modifier = Modifier.size(24.dp)
            )
        }
    }
    // Text direction is ContentOrLtr, so a password with no strong-direction characters lays out
    // left to right even in an RTL layout.
    OutlinedTextField(
        value = value,
        onValueChange = { if (it.length <= 256) onValueChange(it) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = contentTextStyle(value, LocalTextStyle.current.copy(textDirection = TextDirection.ContentOrLtr)),
        label = { Text(label) },
        // Keeps the visibility toggle on the right side in both layout directions.
        leadingIcon = if (rtl) eye else null,
        trailingIcon = if (rtl) null else eye,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
        singleLine = true
    )
}

/**
 * Entry form for all three modes and their code steps. The `when` blocks in the header, the field
 * visibility, and the dispatch below all rely on the same `mode`/`confirming` combinations.
 */
@Composable
fun AccountEntryScreen(vm: ChatViewModel) {
    val mode = vm.authMode
    // Any non-blank challenge means the code step. The challenge string itself is used below as a
    // remember key, so a new challenge also resets local state.
    val confirming = vm.challenge.isNotBlank()
    val accountDraftKey = vm.challenge
    val draftOwnerId = vm.user?.let { text(it, "id") }
    // Password and confirmation are recreated empty whenever the mode, the challenge, or the id
    // read from `vm.user` changes. For example, once a create submit yields a challenge, both
    // fields reset before the code step.
    var password by remember(mode, accountDraftKey, draftOwnerId) { mutableStateOf("") }
    var confirmation by remember(mode, accountDraftKey, draftOwnerId) { mutableStateOf("") }
    // Visibility and the shown error reset on mode or challenge changes, but not when only the
    // user id changes.
    var passwordVisible by remember(mode, accountDraftKey) { mutableStateOf(false) }
    var entryError by remember(mode, accountDraftKey) { mutableStateOf<String?>(null) }
    // The outer column scrolls and pads. The inner column limits the form to 480dp, so it stays
    // narrow on wide screens.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                Brand.name,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary
            )
            // The code step takes priority over the mode. Any mode other than "login" or "recover"
            // gets the create heading.
            Text(
                tr(
                    if (confirming) "Check your email" else when (mode) {
                        "login" -> "Welcome back"; "recover" -> "Recover your account"; else -> "Create your account"
                    },
                    if (confirming) "ایمیل خود را بررسی کنید" else when (mode) {
                        "login" -> "خوش آمدید"; "recover" -> "بازیابی حساب"; else -> "ایجاد حساب کاربری"
                    }
                ), style = MaterialTheme.typography.headlineSmall
            )
            // Explains the current step. In recover mode the code step also asks for the new
            // password.
            Text(
                if (confirming) tr(
                    if (mode == "recover") "If this email has a password account, we sent a six-digit recovery code. Enter it and choose a new password. Other devices will be signed out." else "Enter the six-digit account confirmation code sent to your email. It expires in 10 minutes.",
                    if (mode == "recover") "اگر این ایمیل حساب دارای رمز عبور داشته باشد، کد شش\u200cرقمی بازیابی ارسال شده است. کد و رمز عبور تازه را وارد کنید. دستگاه\u200cهای دیگر از حساب خارج می\u200cشوند." else "کد شش\u200cرقمی تأیید حساب ارسال\u200cشده به ایمیل خود را وارد کنید. کد تا ۱۰ دقیقه معتبر است."
                ) else if (mode == "login") tr(
                    "Sign in with your account name and password to use your account and messages on Android and the web.",
                    "با نام حساب و رمز عبور وارد شوید و از حساب و پیام\u200cهای خود در اندروید و وب استفاده کنید."
                ) else if (mode == "recover") tr(
                    "Enter your account email to receive a password recovery code. We never email your password.",
                    "برای دریافت کد بازیابی، ایمیل حساب خود را وارد کنید. رمز عبور شما هرگز ایمیل نمی\u200cشود."
                ) else tr(
                    "Choose a password so you can access your account and messages if you replace or lose your phone.",
                    "رمزی انتخاب کنید تا اگر گوشی را عوض کردید یا از دست دادید، همچنان به حساب و پیام\u200cهای خود دسترسی داشته باشید."
                )
            )
            // Shown only when a user object already exists while creating, before the code step.
            if (vm.user != null && mode == "create" && !confirming) {
                Text(
                    tr(
                        "Use your existing email to keep your conversations.",
                        "برای حفظ گفتگوهای قبلی از همان ایمیل خود استفاده کنید."
                    )
                )
            }
            // Edits past 80 chars are dropped, which matches the name-length rule.
            if (mode == "create" && !confirming) OutlinedTextField(
                value = vm.name,
                onValueChange = { if (it.length <= 80) vm.name = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.busy,
                textStyle = contentTextStyle(
                    vm.name,
                    LocalTextStyle.current
                ),
                label = {
                    Text(
                        tr(
                            "Name",
                            "نام"
                        )
                    )
                },
                supportingText = { Text(tr("Shown to other users.", "به کاربران دیگر نمایش داده می\u200cشود.")) },
                singleLine = true
            )
            // Hidden in recovery. Each edit is normalized by `accountUsername`, and the text is
            // forced left to right.
            if (mode != "recover" && !confirming) OutlinedTextField(
                value = vm.username,
                onValueChange = { vm.username = accountUsername(it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.busy,
                textStyle = LocalTextStyle.current.copy(
                    fontFamily = FontFamily.Default,
                    textDirection = TextDirection.Ltr
                ),
                label = {
                    Text(
                        tr(
                            "Username",
                            "نام کاربری"
                        )
                    )
                },
                supportingText = {
                    Text(
                        tr(
                            "3–32 English letters or digits.",
                            "۳ تا ۳۲ حرف انگلیسی یا ارقام."
                        )
                    )
                },
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii),
                singleLine = true
            )
            // Hidden in login. Edits past 254 chars are dropped.
            if (mode != "login" && !confirming) OutlinedTextField(
                value = vm.email,
                onValueChange = { if (it.length <= 254) vm.email = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.busy,
                textStyle = LocalTextStyle.current.copy(
                    fontFamily = FontFamily.Default,
                    textDirection = TextDirection.Ltr
                ),
                label = { Text("Email") },
                supportingText = {
                    Text(
                        if (mode == "recover") tr(
                            "We will email a password recovery code.",
                            "کد بازیابی به این ایمیل ارسال می\u200cشود."
                        ) else tr(
                            "We will email a confirmation code.",
                            "کد تأیید به این ایمیل ارسال می\u200cشود."
                        )
                    )
                },
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Email),
                singleLine = true
            )
            // The length check runs on the raw input before `normalizedDigits`, so a
            // seven-character paste is rejected as a whole.
            if (confirming) OutlinedTextField(
                value = vm.code,
                onValueChange = { if (it.length <= 6) vm.code = normalizedDigits(it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.busy,
                textStyle = LocalTextStyle.current.copy(
                    fontFamily = FontFamily.Default,
                    textDirection = TextDirection.Ltr
                ),
                label = {
                    Text(
                        tr(
                            "Confirmation code",
                            "کد تأیید"
                        )
                    )
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true
            )
            // Uses the same visibility rule as the password branches in `accountEntryError`, plus
            // login on every step. Example: recover before the code step shows no password field.
            if (mode == "login" || mode == "create" && !confirming || mode == "recover" && confirming) {
                AccountPassword(
                    password,
                    {
                        // Editing clears the previous error, so a stale message never stays next
                        // to changed input.
                        password = it; entryError = null
                    },
                    if (mode == "login") tr(
                        "Password",
                        "رمز عبور"
                    ) else tr("New password", "رمز عبور تازه"),
                    passwordVisible,
                    { passwordVisible = !passwordVisible },
                    !vm.busy
                )
                // A confirmation field appears only where a new password is chosen. Both fields
                // share one visibility toggle.
                if (mode != "login") {
                    Text(
                        tr(
                            "Use at least 6 characters (up to 128).",
                            "از ۶ تا ۱۲۸ نویسه استفاده کنید."
                        ), style = MaterialTheme.typography.bodySmall
                    )
                    AccountPassword(
                        confirmation,
                        {
                            confirmation = it; entryError = null
                        },
                        tr("Confirm password", "تکرار رمز عبور"),
                        passwordVisible,
                        { passwordVisible = !passwordVisible },
                        !vm.busy
                    )
                }
            }
            // Holds only the local validation result. Errors from the view model appear in
            // `AccountScreen`'s banner.
            entryError?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error
                )
            }
            // Validation runs on each press and stores its result. A non-null result blocks the
            // call, and a null result also clears any earlier message.
            Button(
                onClick = {
                    entryError = accountEntryError(
                        mode,
                        confirming,
                        vm.name,
                        vm.username,
                        vm.email,
                        password,
                        confirmation,
                        vm.code
                    )
                    if (entryError == null) {
                        // Order matters: login is tested first, so it never reaches
                        // `confirmAccount` even if a challenge is set. Then any code step
                        // confirms, whether create or recover. Recover without a challenge
                        // requests a code. Everything else creates an account.
                        when {
                            mode == "login" -> vm.loginAccount(password)
                            confirming -> vm.confirmAccount(password)
                            mode == "recover" -> vm.requestRecovery()
                            else -> vm.createAccount(password)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.busy
            ) {
                // While busy, the label becomes a wait message. Otherwise it follows the same step
                // order as the header.
                Text(
                    if (vm.busy) tr("Please wait…", "لطفاً صبر کنید…") else if (confirming) if (mode == "recover") tr(
                        "Save password and sign in",
                        "ذخیره رمز و ورود"
                    ) else tr(
                        "Verify and create account",
                        "تأیید و ایجاد شناسه "
                    ) else if (mode == "login") tr(
                        "Sign in",
                        "ورود"
                    ) else if (mode == "recover") tr(
                        "Send recovery code",
                        "ارسال کد بازیابی"
                    ) else tr("Create account", "ایجاد شناسه ")
                )
            }
            // Re-invokes `accountMode` with the current mode to ask for a new code.
            if (confirming) TextButton(
                enabled = !vm.busy,
                onClick = { vm.accountMode(mode) }) { Text(tr("Send a new code", "ارسال کد جدید")) }
            // Shown in create and recover, switching the form to login.
            if (mode != "login") TextButton(
                onClick = { vm.accountMode("login") },
                enabled = !vm.busy
            ) {
                Text(
                    tr(
                        "Already have an account? Sign in",
                        "حساب کاربری دارید؟ وارد شوید"
                    )
                )
            }
            // Only login offers the route into recovery.
            if (mode == "login") TextButton(
                onClick = { vm.accountMode("recover") },
                enabled = !vm.busy
            ) {
                Text(
                    tr(
                        "Forgot your password?",
                        "رمز عبور را فراموش کرده\u200cاید؟"
                    )
                )
            }
            // Shown in login and recover, switching the form to create.
            if (mode != "create") TextButton(
                onClick = { vm.accountMode("create") },
                enabled = !vm.busy
            ) {
                Text(
                    tr(
                        "Need an account? Create one",
                        "حساب کاربری می\u200cخواهید؟ ایجاد کنید"
                    )
                )
            }
            // The button and links are disabled while busy, and this bar shows the wait.
            if (vm.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Top-level account tab. `imePadding` keeps content above the keyboard, and the error banner sits
 * above both the signed-out and signed-in content.
 */
@Composable
fun AccountScreen(vm: ChatViewModel, onMessages: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Dismissing the banner calls `vm.clearError`.
        vm.error?.let { Banner(it, true, vm::clearError) }
        // `signedIn` alone picks the form or the profile, even when `vm.user` is set.
        if (!vm.signedIn) AccountEntryScreen(vm)
        else Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                tr("Your account", "حساب شما"),
                style = MaterialTheme.typography.headlineSmall
            )
            // The name is read twice, once for the text and once to pick its text style.
            Text(
                vm.user?.let { text(it, "name") }.orEmpty(),
                style = contentTextStyle(vm.user?.let { text(it, "name") }.orEmpty(), LocalTextStyle.current)
            )
            // Username and email are forced left to right, like their entry fields.
            Text(
                vm.user?.let { text(it, "username") }.orEmpty(),
                style = LocalTextStyle.current.copy(
                    fontFamily = FontFamily.Default,
                    textDirection = TextDirection.Ltr
                )
            )
            Text(
                vm.user?.let { text(it, "email") }.orEmpty(),
                style = LocalTextStyle.current.copy(
                    fontFamily = FontFamily.Default,
                    textDirection = TextDirection.Ltr
                )
            )
            // Navigation is left to the caller through `onMessages`.
            Button(
                onClick = onMessages
            ) { Text(tr("Messages", "پیام\u200cها")) }
            // Disabled while busy, like the entry form's actions.
            TextButton(
                onClick = vm::logout,
                enabled = !vm.busy
            ) { Text(tr("Sign out", "خروج")) }
        }
    }
}
