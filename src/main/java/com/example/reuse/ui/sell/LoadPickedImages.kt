package com.example.reuse.ui.sell

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.reuse.model.SellDraft
import com.example.reuse.util.ImageCompressor

/**
 * Lädt Foto-URIs komprimiert in den Draft. Verwirft Bilder, die keine
 * erlaubten Standfotos sind, und nicht-komprimierbare Files. Cap auf
 * 10 Bilder; Rest wird verworfen.
 */
internal suspend fun loadPickedImages(
    uris: List<Uri>,
    context: Context,
    draftState: MutableState<SellDraft>,
) {
    val out = mutableListOf<ByteArray>()
    // Only the first 10 URIs are read. A URI whose stream cannot be opened is skipped without an
    // error.
    uris.take(SellDraft.maxPhotos).forEach { uri ->
        runCatching { context.contentResolver.openInputStream(uri) }
            .getOrNull()
            ?.use { stream -> stream.readBytes() }
            ?.let { raw ->
                if (ImageCompressor.isAllowedStillPhoto(raw)) {
                    ImageCompressor.compress(raw)?.let { out.add(it) }
                }
            }
    }
    // This replaces the draft's images instead of appending to them. If no picked image passes,
    // the list becomes empty.
    draftState.value = draftState.value.copy(photoDatas = out)
}
