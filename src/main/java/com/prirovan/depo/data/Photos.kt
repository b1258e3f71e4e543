package com.prirovan.depo.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Photos are stored as app-internal files under "photos"; callers keep only the file key. */
object Photos {
    private val cache = ConcurrentHashMap<String, Bitmap>()
    private fun dir(c: Context): File = File(c.filesDir, "photos").apply { mkdirs() }
    fun file(c: Context, name: String): File = File(dir(c), name)

    /** Load a photo (cached; null if it can't be decoded). */
    fun load(c: Context, name: String): Bitmap? = cache[name] ?: runCatching {
        BitmapFactory.decodeFile(file(c, name).path, BitmapFactory.Options().apply { inSampleSize = 1 })
    }.getOrNull()?.also { cache[name] = it }

    /** Import + downscale (long edge <= 900px). Returns the file key (null on failure). */
    fun save(c: Context, src: Uri, pid: String): String? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass only reads the size, so the source is opened again for the real decode.
        c.contentResolver.openInputStream(src)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
        val max = 900
        var sample = 1
        // Doubles the sample while half the long edge is still at least 900px, so the decode lands
        // between 900 and 1800px. For example, 4000px gives sample 4, about 1000px.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= max) sample *= 2
        val full = c.contentResolver.openInputStream(src)!!.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return null
        // Honor EXIF orientation so the stored photo is the right way up.
        val exifRot = try {
            c.contentResolver.openInputStream(src)!!.use {
                ExifInterface(it).rotationDegrees
            }
        } catch (_: Throwable) { 0 }
        val oriented = if (exifRot != 0) {
            val m = Matrix().apply { postRotate(exifRot.toFloat()) }
            Bitmap.createBitmap(full, 0, 0, full.width, full.height, m, true)
        } else full
        // Computed after rotation from the real decoded size. For example, 1000x750 gives 0.9,
        // which becomes 900x675. Images already at or under 900px are kept as is.
        val scale = max / maxOf(oriented.width, oriented.height).toFloat()
        val bmp = if (scale < 1f) Bitmap.createScaledBitmap(oriented, (oriented.width * scale).toInt(), (oriented.height * scale).toInt(), true)
                  else oriented
        // The logo is stored as lossless PNG (keeps transparency); everything else as JPEG.
        val isLogo = pid == "logo"
        // The timestamp gives each save a fresh key, so a cached bitmap under an older key never
        // matches the new file.
        val name = "$pid-${System.currentTimeMillis()}.${if (isLogo) "png" else "jpg"}"
        file(c, name).outputStream().use {
            val fmt = if (isLogo) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            bmp.compress(fmt, if (isLogo) 100 else 85, it)
        }
        cache[name] = bmp
        name
    } catch (_: Throwable) { null }

    fun delete(c: Context, name: String?) { if (name != null) { cache.remove(name); file(c, name).delete() } }
}
