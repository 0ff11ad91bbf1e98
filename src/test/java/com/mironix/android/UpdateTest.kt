/*
 * Exercises MainActivity's direct update path against the served release, 1.2.0, and its APK. It
 * covers the banner and its check-again and later buttons, download with progress and
 * verification, the permission intent followed by the installer intent, restoring a verified file
 * in a fresh DirectUpdateViewModel, and rejection of an altered or mismatched file. The
 * SignedArchives shadow supplies certificates from the JDK's jar verification. installedSigners
 * makes the installed package carry the served APK's signers unless a test passes others. The last
 * two tests build ApkUpdateStore and AppUpdateViewModel directly, the latter with a clock the test
 * advances.
 */
package com.mironix.android

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.mironix.stub.MarketplaceStubServer
import java.io.File
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.jar.JarFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UpdateTest.SignedArchives::class])
class UpdateTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Robolectric can't collect an APK's certificates (its jar and APK-signing natives do nothing), so an archive read
     * that asks for them parses the package without, and takes the v1 signers from the JDK's own jar verification.
     * An unsigned or altered archive gives null, as on a device.
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    class SignedArchives : ShadowApplicationPackageManager() {
        @Implementation
        override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
            val certificates = PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES
            // Calls that ask for no certificates go straight to the shadow's parser. Otherwise
            // both certificate flags are stripped for the parse and the jar signers are attached
            // afterwards. For example, a call with GET_SIGNING_CERTIFICATES alone still returns a
            // PackageInfo with both signatures and signingInfo set.
            if (flags and certificates == 0) return super.getPackageArchiveInfo(archiveFilePath, flags)
            val signers = jarSigners(archiveFilePath) ?: return null
            return super.getPackageArchiveInfo(archiveFilePath, flags and certificates.inv())?.apply { sign(signers) }
        }
    }

    companion object {
        @BeforeClass @JvmStatic fun server() { MarketplaceStubServer.start() }

        /**
         * Opens the jar with verification on and reads each entry to its end, because
         * JarEntry.getCertificates is filled only once the whole entry has been read. An entry
         * whose bytes don't match its digest throws on that read, which runCatching turns into
         * null. An entry without certificates returns null from jarSigners at once. The per-entry
         * lists must all be equal, otherwise singleOrNull gives null, as it also does when there
         * are no entries outside META-INF. Directories and META-INF files are skipped.
         */
        fun jarSigners(path: String): Array<Signature>? = runCatching {
            JarFile(path, true).use { jar ->
                jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                    jar.getInputStream(entry).use { it.readBytes() }
                    entry.certificates?.map { Signature(it.encoded) } ?: return null
                }.distinct().singleOrNull()?.toTypedArray()
            }
        }.getOrNull()

        @Suppress("DEPRECATION")
        fun PackageInfo.sign(signers: Array<Signature>) {
            signatures = signers
            signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(signers) }
        }
    }

    private val app get() = rule.activity.application
    /**
     * ViewModelProvider returns the instance held in the activity's ViewModelStore for this class,
     * creating it on first request.
     */
    private val updater get() = ViewModelProvider(rule.activity)[DirectUpdateViewModel::class.java]
    /**
     * This is the file the server reads through the same stub.apk property, both for the release's
     * size and hash and for GET /download/mironix.apk.
     */
    private val apk get() = File(System.getProperty("stub.apk"))
    private val staged get() = File(app.filesDir, "app-updates")

    private fun shows(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    private fun click(text: String) = rule.onAllNodesWithText(text)[0].performClick()
    /**
     * The server logs each request as method, URI and status, so this counts release checks made
     * so far, whatever their query.
     */
    private fun releaseRequests() = MarketplaceStubServer.log.count { it.startsWith("GET /api/app/release") }

    /** The installed app is signed by the key that signed the served update, unless a test says otherwise. */
    private fun installedSigners(signers: Array<Signature> = jarSigners(apk.path)!!) =
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).sign(signers)

    @Test
    fun updateBannerShowsTheNewerReleaseAndLaterHidesIt() {
        shows("نسخه 1.2.0 در دسترس است")
        val requests = releaseRequests()
        click("بررسی دوباره")
        rule.waitUntil(20_000) { releaseRequests() > requests }
        shows("نسخه 1.2.0 در دسترس است")
        click("بعداً")
        gone("نسخه 1.2.0")
    }

    @Test
    fun downloadVerifiesThenInstallAsksPermissionLaunchesTheInstallerAndARestartKeepsIt() {
        installedSigners()
        shows("نسخه 1.2.0 در دسترس است")
        val seen = Collections.synchronizedList(mutableListOf<DirectUpdateState>())
        // Unconfined runs the collector on whichever thread sets the state, so short-lived phases
        // such as VERIFYING are recorded as they pass. The list is synchronized because that
        // thread is not the test's.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch { updater.state.collect { seen += it } }
        click("دانلود به\u200cروزرسانی")
        shows("نسخه 1.2.0 آماده نصب است")
        watch.cancel()
        assertTrue("$seen", seen.any { it.phase == UpdatePhase.DOWNLOADING && it.received == apk.length() })
        assertTrue("$seen", seen.any { it.phase == UpdatePhase.VERIFYING })

        click("نصب به\u200cروزرسانی")
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        // nextStartedActivityForResult removes the intent from the shadow's queue, so the later
        // peek sees only the installer intent that follows the granted result.
        val permission = activity.nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        // Allowing installs through the shadow before delivering RESULT_OK is like a user who
        // enabled the setting and came back.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        activity.receiveResult(permission, Activity.RESULT_OK, null)
        rule.waitUntil(20_000) { activity.peekNextStartedActivityForResult() != null }
        val installer = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW to "content://com.mironix.android.updates/app-updates/mironix.apk", installer.action to installer.data.toString())

        // A new process finds the verified download and offers it again.
        val restarted = DirectUpdateViewModel(app)
        // Makes at most 100 rounds of idling the main looper and sleeping 100 ms, about 10 s in
        // all, while the phase is RESTORING. Once the phase changes, the remaining rounds do
        // nothing.
        repeat(100) { if (restarted.state.value.phase == UpdatePhase.RESTORING) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) } }
        assertEquals(UpdatePhase.READY, restarted.state.value.phase)
    }

    @Test
    fun corruptedDownloadFailsWithRetryWhichDownloadsAgain() {
        installedSigners()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shows("نسخه 1.2.0 در دسترس است")
        click("دانلود به\u200cروزرسانی")
        shows("نسخه 1.2.0 آماده نصب است")
        val file = File(staged, "mironix.apk")
        // Adds one to the middle byte, with 127 wrapping to -128 through toByte. The size stays
        // the same, so only the content check can catch the change.
        file.writeBytes(file.readBytes().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() })
        click("نصب به\u200cروزرسانی")
        shows("به\u200cروزرسانی کامل نشد")
        // Null shows that neither the permission screen nor the installer was started for the
        // altered file.
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)
        click("تلاش دوباره")
        shows("نسخه 1.2.0 آماده نصب است")
        assertEquals(apk.readBytes().toList(), file.readBytes().toList())
    }

    @Test
    fun cancelReturnsToIdle() {
        shows("نسخه 1.2.0 در دسترس است")
        val requests = releaseRequests()
        // The stand-in answers one request at a time under its own lock: holding it keeps the update busy.
        synchronized(MarketplaceStubServer.start()) {
            click("دانلود به\u200cروزرسانی")
            shows("در حال بررسی نسخه جدید…")
            click("لغو دانلود")
            shows("نسخه 1.2.0 در دسترس است")
        }
        // The answer that arrives after the cancel changes nothing.
        rule.waitUntil(20_000) { releaseRequests() > requests }
        rule.waitForIdle()
        assertEquals(UpdatePhase.IDLE, updater.state.value.phase)
        rule.onNodeWithText("دانلود به\u200cروزرسانی").assertExists()
    }

    @Test
    fun wrongSizeHashOrPackageIsRejectedAndNothingStays() {
        val release = runBlocking { AppReleaseClient.latest() }
        val store = ApkUpdateStore(app)
        // A failing download must throw UpdateFailure, leave nothing for restore() and leave the
        // staging directory empty. The list()!! call also requires that directory to still exist.
        fun fails(candidate: AppRelease) {
            val failure = runCatching { runBlocking { store.download(candidate, {}, {}) } }.exceptionOrNull()
            assertTrue("$candidate: $failure", failure is UpdateFailure)
            assertNull(runBlocking { store.restore() })
            assertEquals(emptyList<String>(), staged.list()!!.toList())
        }
        installedSigners()
        // Each copy changes one value the download is checked against: the size, the hash, or the
        // version code. After that, the installed signers are replaced by arbitrary bytes so the
        // served APK's signer no longer matches.
        fails(release.copy(sizeBytes = release.sizeBytes!! + 1))
        fails(release.copy(sha256 = "0".repeat(64)))
        fails(release.copy(versionCode = release.versionCode + 1))
        installedSigners(arrayOf(Signature(byteArrayOf(1, 2, 3))))
        fails(release)
        installedSigners()
        assertEquals(File(staged, "mironix.apk"), runBlocking { store.download(release, {}, {}) })
    }

    @Test
    fun releaseNotNewerThanInstalledShowsNothingAndLaterLastsADay() {
        val release = runBlocking { AppReleaseClient.latest() }
        var now = 1_000L
        val prefs = app.getSharedPreferences("update-test", 0)
        // Built with the installed version code, a clock that reads now, and a fetcher that
        // returns the served release. With equal codes the release is fetched but not offered.
        val current = AppUpdateViewModel(app, prefs, release.versionCode, { now }) { release }
        current.checkForUpdate(force = true)
        rule.waitUntil(20_000) { current.latestRelease.value != null }
        assertNull(current.available.value)

        val older = AppUpdateViewModel(app, prefs, release.versionCode - 1, { now }) { release }
        older.checkForUpdate(force = true)
        rule.waitUntil(20_000) { older.available.value != null }
        older.remindLater()
        // Worked through: remindLater runs at 1_000, and 1_000 + 86_400_000 - 1 = 86_400_999 still
        // falls inside the day, so nothing shows. Two more milliseconds, 86_401_001, is past it
        // and the release is offered again.
        now += TimeUnit.HOURS.toMillis(24) - 1
        older.checkForUpdate()
        rule.waitForIdle()
        assertNull(older.available.value)
        now += 2
        older.checkForUpdate()
        rule.waitUntil(20_000) { older.available.value == release }
    }
}
