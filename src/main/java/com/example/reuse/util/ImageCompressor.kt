/*
 * Turns raw image bytes into JPEG byte arrays sized to a byte limit, for single photos, thumbnails
 * and a batch that must fit a network payload. Byte inputs are screened by isAllowedStillPhoto,
 * decoded once, and handed to compress(Bitmap), which steps down through sizes and JPEG qualities
 * using resize, softClarity and toJpeg until an encoding fits. Each intermediate bitmap is
 * recycled by the step that created it. The decoded source is recycled only by the byte-array
 * entry points, after encoding ends. compressForNetworkPayload reruns compress with shrinking
 * per-photo limits, then drops trailing photos until the total fits.
 */
package com.example.reuse.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import com.example.reuse.network.NetworkBudget
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

object ImageCompressor {
    /** Default JPEG size limit per photo (256 KB). */
    const val maxBytes = 256 * 1024

    /**
     * Read from NetworkBudget on every access rather than stored, so it follows whatever that
     * object reports.
     */
    val maxPayloadBytes: Int get() = NetworkBudget.maxBytes

    /** Still photos only — rejects GIF and video/MPEG types. */
    fun isAllowedStillPhoto(data: ByteArray): Boolean {
        // Inputs of 12 bytes or fewer are refused before any decoding.
        if (data.size <= 12) return false
        // Data beginning with this fixed four-byte header is refused without decoding.
        if (data.size >= 4 &&
            data[0] == 0x47.toByte() && data[1] == 0x49.toByte() &&
            data[2] == 0x46.toByte() && data[3] == 0x38.toByte()
        ) {
            return false
        }
        // Bounds-only decode fills in width, height and MIME type without allocating pixels;
        // non-positive dimensions mean the platform could not read the data.
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeByteArray(data, 0, data.size, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return false
        // When the decoder reports no MIME type, the data is accepted on its dimensions alone.
        val mime = options.outMimeType?.lowercase() ?: return true
        return !mime.contains("gif") && !mime.contains("video") && !mime.contains("mpeg")
    }

    fun compress(data: ByteArray, maxBytes: Int = this.maxBytes): ByteArray? {
        if (!isAllowedStillPhoto(data)) return null
        // Full-size decode. compress(Bitmap) never recycles its input, so the finally block here
        // releases it whether encoding succeeds, fails or throws.
        val image = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null
        return try {
            compress(image, maxBytes)
        } finally {
            if (!image.isRecycled) image.recycle()
        }
    }

    /**
     * Compress a still-photo [Bitmap] to JPEG, aiming at or below [maxBytes] (default 256 KB).
     * Prefers higher resolution and quality; falls back to aggressive scaling only when needed.
     */
    fun compress(image: Bitmap, maxBytes: Int = this.maxBytes): ByteArray? {
        // Holds the latest successful encoding from phases 1 and 2, so something can still be
        // returned when nothing fits; that value may exceed maxBytes.
        var best: ByteArray? = null

        // Phase 1 — high resolution first, shrinking the longest side by 12% per round.
        var side = 1400f
        // Twelve rounds lower the longest-side cap by ×0.88 each time: 1400, 1232, 1084 … down to
        // about 343. Within a round, qualities fall from 90 to 58, and the first encoding that
        // fits wins.
        repeat(12) {
            // resize never enlarges, so an image already under the cap is re-encoded at its own
            // size in every round; a null result, which only happens for images 1 px or narrower,
            // skips the round.
            val working = resize(image, side) ?: return@repeat
            val sharpened = softClarity(working) ?: working
            val qualities = listOf(0.90, 0.86, 0.82, 0.78, 0.74, 0.70, 0.64, 0.58)
            for (q in qualities) {
                val data = toJpeg(sharpened, q) ?: continue
                best = data
                if (data.size <= maxBytes) {
                    // Only bitmaps made here are recycled before returning; the caller's image is
                    // left alone.
                    if (working !== image && !working.isRecycled) working.recycle()
                    if (sharpened !== working && !sharpened.isRecycled) sharpened.recycle()
                    return data
                }
            }
            if (working !== image && !working.isRecycled) working.recycle()
            if (sharpened !== working && sharpened !== image && !sharpened.isRecycled) {
                sharpened.recycle()
            }
            side *= 0.88f
        }

        // Phase 2 — lower resolution only if necessary, still preferring sharper JPEG.
        side = 480f
        // A single pass at a 480 px cap, with qualities from 72 down to 42.
        repeat(1) {
            val working = resize(image, side) ?: return@repeat
            val sharpened = softClarity(working) ?: working
            for (q in listOf(0.72, 0.60, 0.50, 0.42)) {
                val data = toJpeg(sharpened, q) ?: continue
                best = data
                if (data.size <= maxBytes) {
                    if (working !== image && !working.isRecycled) working.recycle()
                    if (sharpened !== working && !sharpened.isRecycled) sharpened.recycle()
                    return data
                }
            }
            if (working !== image && !working.isRecycled) working.recycle()
            if (sharpened !== working && sharpened !== image && !sharpened.isRecycled) {
                sharpened.recycle()
            }
        }

        if (best != null && best.size <= maxBytes) return best

        // Last resort — small sides at low quality, first one that fits.
        side = 400f
        // Tries caps of 400, 360, 320 and 280 at quality 48 and returns the first that fits; these
        // attempts never update best.
        while (side >= 260f) {
            resize(image, side)?.let { tiny ->
                val data = toJpeg(tiny, 0.48)
                if (tiny !== image && !tiny.isRecycled) tiny.recycle()
                if (data != null && data.size <= maxBytes) return data
            }
            side -= 40f
        }

        // Nothing fit, so this is phase 2's last encoding (or phase 1's if phase 2 produced none),
        // which is over maxBytes, or null if no encoding ever succeeded.
        return best
    }

    /**
     * One 320 px cap and qualities from 72 down to 24 against a 12 KB default; if none fits, the
     * last encoding is returned even though it is over the limit.
     */
    fun makeThumb(data: ByteArray, maxBytes: Int = 12 * 1024): ByteArray? {
        if (!isAllowedStillPhoto(data)) return null
        val image = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null
        return try {
            var best: ByteArray? = null
            for (side in listOf(320f)) {
                // This return still runs the finally block, so the decoded image is recycled.
                val working = resize(image, side) ?: return null
                for (q in listOf(0.72, 0.62, 0.52, 0.42, 0.32, 0.24)) {
                    val out = toJpeg(working, q) ?: continue
                    best = out
                    if (out.size <= maxBytes) {
                        if (working !== image && !working.isRecycled) working.recycle()
                        return out
                    }
                }
                if (working !== image && !working.isRecycled) working.recycle()
            }
            best
        } finally {
            if (!image.isRecycled) image.recycle()
        }
    }

    fun compressForNetworkPayload(
        photos: List<ByteArray>,
        reservedJSONBytes: Int = 24 * 1024
    ): List<ByteArray> {
        // The budget is 72% of the payload limit left after reserving room for the JSON body, and
        // is never computed from less than 32 KB. For example, if maxPayloadBytes were 1,048,576,
        // then (1,048,576 − 24,576) × 0.72 = 737,280 bytes.
        val budget = ((maxPayloadBytes - reservedJSONBytes).coerceAtLeast(32 * 1024) * 0.72).toInt()
        if (photos.isEmpty()) return emptyList()
        // An even split clamped to 64–256 KB: with 4 photos and that budget, 737,280 / 4 = 184,320
        // bytes each.
        var perPhoto = (budget / photos.size).coerceIn(64 * 1024, maxBytes)
        // mapNotNull drops photos that fail to decode or encode, so the result can be shorter than
        // photos and positions may shift.
        var prepared = photos.mapNotNull { compress(it, perPhoto) }
        var scaleRound = 0
        // Up to six retries, each cutting the per-photo limit to three quarters (floor 48 KB) and
        // recompressing every photo from its original bytes: 184,320 → 138,240 → 103,680 …
        while (prepared.sumOf { it.size } > budget && scaleRound < 6 && prepared.isNotEmpty()) {
            perPhoto = (perPhoto * 3 / 4).coerceIn(48 * 1024, maxBytes)
            prepared = photos.mapNotNull { compress(it, perPhoto) }
            scaleRound++
        }
        val mutable = prepared.toMutableList()
        // If the total is still over budget, photos are dropped from the end, but one is always
        // kept even if it alone exceeds the budget.
        while (mutable.sumOf { it.size } > budget && mutable.size > 1) {
            mutable.removeAt(mutable.lastIndex)
        }
        return mutable
    }

    private fun resize(image: Bitmap, maxSide: Float): Bitmap? {
        val width = image.width.toFloat()
        val height = image.height.toFloat()
        // Images 1 px or smaller in either dimension are refused.
        if (width <= 1 || height <= 1) return null
        val longest = maxOf(width, height)
        // Scaling only shrinks: 4000×3000 with a 1400 cap gives 1400 / 4000 = 0.35, so the result
        // is 1400×1050.
        val scale = if (longest > maxSide) maxSide / longest else 1f
        // Within 1% of full size, an immutable ARGB_8888 copy is returned instead of a scaled
        // bitmap; if the copy fails, the input itself comes back, which is why callers compare
        // with !== image before recycling.
        if (kotlin.math.abs(scale - 1f) < 0.01f) {
            return image.copy(Bitmap.Config.ARGB_8888, false) ?: image
        }
        val newWidth = (width * scale).toInt().coerceAtLeast(1)
        val newHeight = (height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(image, newWidth, newHeight, true)
    }

    /** Slight RGB gain (×1.02) while redrawing into a fresh ARGB_8888 bitmap. */
    private fun softClarity(image: Bitmap): Bitmap? {
        return try {
            val cm = ColorMatrix().apply {
                set(
                    floatArrayOf(
                        1.02f, 0f, 0f, 0f, 0f,
                        0f, 1.02f, 0f, 0f, 0f,
                        0f, 0f, 1.02f, 0f, 0f,
                        0f, 0f, 0f, 1f, 0f
                    )
                )
            }
            val paint = Paint().apply {
                colorFilter = ColorMatrixColorFilter(cm)
                isFilterBitmap = true
            }
            val out = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
            Canvas(out).drawBitmap(image, 0f, 0f, paint)
            out
        } catch (e: Exception) {
            // On any exception the input is returned, so callers see sharpened === working and do
            // not recycle it twice.
            image
        }
    }

    private fun toJpeg(bitmap: Bitmap, quality: Double): ByteArray? {
        return try {
            val stream = ByteArrayOutputStream()
            // Fractions become JPEG percentages: 0.90 → 90 and 0.24 → 24, clamped to 1–100.
            val percent = (quality * 100).roundToInt().coerceIn(1, 100)
            // A false from Bitmap.compress, or any exception, yields null, which callers skip with
            // continue.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, percent, stream)) null
            else stream.toByteArray()
        } catch (e: Exception) {
            null
        }
    }
}
