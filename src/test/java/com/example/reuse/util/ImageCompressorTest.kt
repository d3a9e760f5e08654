/*
 * Exercises ImageCompressor on JPEGs generated in memory. It covers the still-photo check,
 * compression to a byte limit with the long edge capped and no upscaling, and thumbnails. It also
 * covers the listing payload, where undecodable entries are dropped and the rest share one budget.
 * The jpeg and size helpers build inputs and read back decoded dimensions without loading pixels.
 */
package com.example.reuse.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Photos picked for a listing: only still photos, compressed to the per-photo and payload budgets. */
@RunWith(RobolectricTestRunner::class)
class ImageCompressorTest {
    private fun jpeg(w: Int, h: Int, noisy: Boolean = false): ByteArray {
        // A fixed seed makes the noisy images, and so their compressed sizes, the same on every
        // run.
        val random = Random(7)
        // Or-ing with Color.BLACK sets alpha to 0xFF, so noise pixels are opaque. The smooth
        // gradient compresses well, while noise barely shrinks.
        val pixels = IntArray(w * h) { i ->
            if (noisy) random.nextInt() or Color.BLACK else Color.rgb(i % w * 255 / w, i / w * 255 / h, 128)
        }
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out)
        return out.toByteArray()
    }

    private fun size(data: ByteArray): Pair<Int, Int> {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, o)
        return o.outWidth to o.outHeight
    }

    private val gif = byteArrayOf(
        0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, 0x80.toByte(), 0, 0, -1, -1, -1, 0, 0, 0,
        0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B
    )

    @Test
    fun onlyStillPhotosAreAccepted() {
        val photo = jpeg(40, 30)
        assertTrue(ImageCompressor.isAllowedStillPhoto(photo))
        assertFalse(ImageCompressor.isAllowedStillPhoto(gif))
        // The first 12 bytes of a valid JPEG are not enough to pass the check.
        assertFalse(ImageCompressor.isAllowedStillPhoto(photo.copyOf(12)))
        assertNull(ImageCompressor.compress(gif))
        assertNull(ImageCompressor.makeThumb(gif))
    }

    @Test
    fun compressionFitsTheLimitWithoutUpscaling() {
        val photo = jpeg(1600, 1200)
        val large = ImageCompressor.compress(photo)!!
        // 1600x1200 is scaled to a 1400 px long edge and keeps 4:3, while the 200x150 photo below
        // stays as it is.
        assertEquals(1400 to 1050, size(large))
        assertTrue(large.size <= ImageCompressor.maxBytes)
        assertEquals(200 to 150, size(ImageCompressor.compress(jpeg(200, 150))!!))
        // Lower quality alone can't reach this limit: the photo is scaled down too.
        val small = ImageCompressor.compress(jpeg(400, 300, noisy = true), 40 * 1024)!!
        assertTrue(small.size <= 40 * 1024)
        assertTrue(size(small).first < 400)
        val thumb = ImageCompressor.makeThumb(photo)!!
        assertEquals(320 to 240, size(thumb))
        assertTrue(thumb.size <= 12 * 1024)
    }

    @Test
    fun payloadKeepsEachDecodablePhotoWithinTheBudget() {
        val noisy = jpeg(600, 450, noisy = true)
        // The bytes in gif are dropped, yet the budget below is still split by the three inputs:
        // (524288 - 24576) * 0.72 = 359792, so each kept photo must fit in 119930 bytes.
        val prepared = ImageCompressor.compressForNetworkPayload(listOf(noisy, gif, noisy))
        assertEquals(2, prepared.size)
        // (512 KB - 24 KB reserve) * 0.72, shared by the three photos given.
        val budget = ((ImageCompressor.maxPayloadBytes - 24 * 1024) * 0.72).toInt()
        assertTrue(prepared.all { it.size <= budget / 3 })
        assertTrue(prepared.sumOf { it.size } <= budget)
    }
}
