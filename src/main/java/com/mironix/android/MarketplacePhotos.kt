/*
 * Copies an image from a content URI into app storage and rejects input over 30 MiB. It decodes
 * the image downsampled so its longer side is at most 2000 pixels, applies the EXIF orientation
 * and writes it as a JPEG at quality 85. The work runs on the IO dispatcher and returns the new
 * file's path. The raw copy is always deleted, and the JPEG is deleted when any later step fails.
 */
package com.mironix.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importMarketplacePhoto(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
    val destination = File(context.filesDir, "listing-photos").apply { mkdirs() }
    // Both files live in the listing-photos folder; the raw copy exists so BitmapFactory and
    // ExifInterface can read the image by path.
    val temporary = File.createTempFile("source-", ".image", destination)
    val output = File.createTempFile("photo-", ".jpg", destination)
    try {
        val stream = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Image unavailable")
        stream.use { input ->
            FileOutputStream(temporary).use { file ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var total = 0
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // The running total is checked before each write, so the raw copy never grows
                    // past 30 MiB.
                    if (total > 30 * 1024 * 1024) throw IOException("Image too large")
                    file.write(buffer, 0, read)
                }
            }
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(temporary.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Invalid image")
        val options = BitmapFactory.Options().apply { inSampleSize = 1 }
        // Doubles the sample size until the integer-divided longer side fits; a 5000 by 3000 image
        // goes 5000, 2500, 1250 and decodes with sample size 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2000) {
            options.inSampleSize *= 2
        }
        val source = BitmapFactory.decodeFile(temporary.path, options)
            ?: throw IOException("Invalid image")
        // Unreadable EXIF data counts as normal orientation, which leaves the matrix as identity.
        val orientation = runCatching {
            ExifInterface(temporary.path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
        }
        val oriented = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        FileOutputStream(output).use { file ->
            if (!oriented.compress(Bitmap.CompressFormat.JPEG, 85, file)) {
                throw IOException("Could not prepare image")
            }
        }
        // createBitmap can return the source itself for an identity matrix, so the result is
        // recycled only when it is a separate bitmap.
        if (oriented != source) oriented.recycle()
        source.recycle()
        output.path
    } catch (error: Exception) {
        output.delete()
        throw error
    } finally {
        temporary.delete()
    }
}
