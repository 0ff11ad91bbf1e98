/*
 * Keeps one downloaded update APK in the app's files directory, next to a JSON record of the
 * release it belongs to, and hands it out only after checking its size, its SHA-256 and a package
 * inspection. Every public suspend call runs on the IO dispatcher under a single mutex, so
 * restore, download, verifiedFile and discard never touch the staged files at the same time. A
 * download streams into a uniquely named part file, verifies it, renames it onto the staged APK
 * and only then commits the record. On restore, leftover part files are removed and the staged
 * pair is kept only if it still verifies.
 */
package com.mironix.android

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Redirects are switched off in the default client, so a 3xx answer fails the status check in
 * download. The inspect hook runs last in verify, after the hash matches, and any exception it
 * throws rejects the file.
 */
internal class ApkUpdateStore(
    private val context: Context,
    private val baseUrl: String = "https://app.example/",
    private val http: OkHttpClient = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).callTimeout(10, TimeUnit.MINUTES).followRedirects(false).followSslRedirects(false).build(),
    // The default inspection reads the installed package and the downloaded archive through PackageManager.
    private val inspect: (File, AppRelease) -> Unit = { file, release ->
        inspectUpdatePackage(
            release,
            { flags -> context.packageManager.getPackageInfo(context.packageName, flags.toInt()) },
            { flags -> context.packageManager.getPackageArchiveInfo(file.absolutePath, flags.toInt()) },
        )
    },
) : UpdateStore {
    private val root = File(context.filesDir, "app-updates")
    private val apk = File(root, "mironix.apk")
    private val manifest = AtomicFile(File(root, "release.json"))
    private val mutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true }
    // This is volatile because cancel reads it from another thread without taking the mutex. It
    // holds only the call that is currently in flight.
    @Volatile private var call: Call? = null

    // Cancelling makes the blocking execute or stream read throw, and that error is then rethrown
    // in download. When no call is active, this does nothing.
    override fun cancel() { call?.cancel() }

    override suspend fun restore(): DownloadedUpdate? = withContext(Dispatchers.IO) {
        mutex.withLock {
            root.mkdirs()
            // Part files can only be left over from an interrupted download, because the mutex is
            // held. If listFiles returns null, cleanup is skipped.
            root.listFiles()
                ?.filter { it.name.startsWith("download-") && it.name.endsWith(".part") }
                ?.forEach { it.delete() }
            runCatching {
                val release = manifest.openRead()
                    .use { input -> json.decodeFromString(AppRelease.serializer(), input.readBytes().decodeToString()) }
                verify(apk, release)
                DownloadedUpdate(release, apk)
            }.onFailure {
                // Cancellation and non-Exception throwables pass through and leave the files in
                // place. Any other failure, such as a missing record, bad JSON or a mismatched
                // APK, clears both files and yields null.
                if (it is CancellationException || it !is Exception) throw it
                clear()
            }.getOrNull()
        }
    }

    override suspend fun download(
        release: AppRelease,
        progress: (Long) -> Unit,
        verifying: () -> Unit,
    ): File = withContext(Dispatchers.IO) {
        mutex.withLock {
            val trustedRelease = release.takeIf(::canDownload) ?: throw UpdateFailure("Update details are unavailable. Please try again.")
            val api = baseUrl.toHttpUrl()
            if (!api.isHttps) throw UpdateFailure("Updates require a secure connection to Mironix.")
            root.mkdirs()
            // A missing or unreadable record gives null, which never equals the release, so the
            // code goes on to download.
            val stored = runCatching {
                manifest.openRead().use { input -> json.decodeFromString(AppRelease.serializer(), input.readBytes().decodeToString()) }
            }.getOrNull()
            // A matching staged APK is hashed again instead of being downloaded again; one that no
            // longer verifies is downloaded again.
            if (stored == trustedRelease && apk.isFile) {
                verifying()
                try {
                    verify(apk, trustedRelease)
                    return@withContext apk
                } catch (_: UpdateFailure) {
                }
            }
            // Clearing first means a failed download leaves no stale record that points at an old
            // APK.
            clear()
            val expectedSize = checkNotNull(trustedRelease.sizeBytes)
            // The check keeps 16 MiB of headroom. For example, a 100,000,000-byte APK needs at
            // least 116,777,216 usable bytes.
            if (root.usableSpace < expectedSize + 16L * 1024 * 1024) {
                throw UpdateFailure("There isn't enough free space for this update. Free some space and try again.")
            }
            // The random name keeps a partial download apart from the staged APK. The finally
            // block deletes it whether the download succeeds or fails.
            val candidate = File(root, "download-${UUID.randomUUID()}.part")
            val request = Request.Builder()
                .url(
                    api.newBuilder()
                        .encodedPath("/download/mironix.apk")
                        .query(null)
                        .fragment(null)
                        .addQueryParameter("v", trustedRelease.versionCode.toString())
                        .build(),
                )
                .header("Cache-Control", "no-cache")
                .build()
            val active = http.newCall(request)
            // The call is published before execute so that cancel can abort it while it blocks.
            call = active
            try {
                active.execute().use { response ->
                    if (response.code != 200) throw UpdateFailure("Couldn't download the update. Please try again.")
                    val body = response.body ?: throw UpdateFailure("This update couldn't be verified. Please download it again.")
                    // A length of -1 means unknown. In that case, only the running count below
                    // guards the size.
                    if (body.contentLength() >= 0 && body.contentLength() != expectedSize) {
                        throw UpdateFailure("This update couldn't be verified. Please download it again.")
                    }
                    var received = 0L
                    body.byteStream().use { input ->
                        candidate.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                ensureActive()
                                val read = input.read(buffer)
                                if (read == -1) break
                                received += read
                                // If the release says 1000 bytes, the loop fails as soon as the
                                // count passes 1000, so an oversized body is never written in
                                // full.
                                if (received > expectedSize) throw UpdateFailure("This update couldn't be verified. Please download it again.")
                                ensureActive()
                                output.write(buffer, 0, read)
                                progress(received)
                            }
                            // Syncing forces the bytes to disk before they are hashed and renamed.
                            output.fd.sync()
                        }
                    }
                    ensureActive()
                    verifying()
                    verify(candidate, trustedRelease)
                    ensureActive()
                    // AtomicFile only commits the metadata; restore() verifies the staged APK again on every startup.
                    if (!candidate.renameTo(apk)) throw IOException("Cannot stage update")
                    val transaction = manifest.startWrite()
                    try {
                        // finishWrite commits the record atomically. On any error, failWrite rolls
                        // the record back before the error is rethrown.
                        manifest.finishWrite(transaction.apply { write(json.encodeToString(AppRelease.serializer(), trustedRelease).encodeToByteArray()) })
                    } catch (error: Exception) {
                        manifest.failWrite(transaction)
                        throw error
                    }
                    apk
                }
            } catch (error: Exception) {
                // A cancellation takes precedence over the download failure.
                ensureActive()
                throw error
            } finally {
                // The identity check clears only this download's call.
                if (call === active) call = null
                candidate.delete()
            }
        }
    }

    private suspend fun verify(file: File, release: AppRelease) {
        // Checking the size first skips hashing any file whose length is wrong.
        if (!canDownload(release) || !file.isFile || file.length() != release.sizeBytes) throw UpdateFailure("This update couldn't be verified. Please download it again.")
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        // The digest becomes lowercase two-digit hex, and the comparison with release.sha256 is
        // exact. For example, the byte 0x0A gives "0a".
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (actual != release.sha256) throw UpdateFailure("This update couldn't be verified. Please download it again.")
        inspect(file, release)
    }

    // The staged APK is hashed and inspected again on every call, so a file changed after download
    // is rejected here.
    override suspend fun verifiedFile(release: AppRelease): File = withContext(Dispatchers.IO) {
        mutex.withLock {
            verify(apk, release)
            apk
        }
    }

    override suspend fun discard() = withContext(Dispatchers.IO) {
        mutex.withLock { clear() }
    }

    // This is called only while the mutex is held. It deletes the record before the APK.
    private fun clear() {
        manifest.delete()
        apk.delete()
    }
}
