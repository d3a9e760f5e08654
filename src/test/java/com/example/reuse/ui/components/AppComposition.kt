/*
 * Composes test content under the same CompositionLocals the app root provides, with the app in
 * English, and then reads back what was actually drawn. It walks every layout node by reflection,
 * collects each node's modifiers, and picks out named inspectable properties such as the brush,
 * the colour filter or the painter. Bitmaps are compared through Robolectric's shadow description,
 * so a drawn image can be matched to the bytes it was decoded from. setAppContent must run first:
 * it turns on inspector info, and the drawn* readers return nothing without it.
 */
package com.example.reuse.ui.components

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.platform.InspectableValue
import androidx.compose.ui.platform.isDebugInspectorInfoEnabled
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onRoot
import com.example.reuse.data.AuthSession
import com.example.reuse.data.BackgroundPreference
import com.example.reuse.data.DeepLinkRouter
import com.example.reuse.data.MarketplaceStore
import com.example.reuse.l10n.AppLanguage
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.ui.LocalAuthSession
import com.example.reuse.ui.LocalBackgroundPreference
import com.example.reuse.ui.LocalDeepLinkRouter
import com.example.reuse.ui.LocalL10n
import com.example.reuse.ui.LocalMarketplaceStore
import com.example.reuse.data.app
import org.robolectric.Shadows.shadowOf

/** Composes content under the CompositionLocals ReUseAppRoot provides, in English. */
internal fun ComposeContentTestRule.setAppContent(
    store: MarketplaceStore,
    auth: AuthSession = AuthSession(app),
    content: @Composable () -> Unit,
) {
    // Applied before setContent so the first composition already renders English strings.
    LocalizationStore.applyLanguage(AppLanguage.En)
    // Compose fills a modifier's inspectableElements only while this flag is on, and each modifier
    // captures it when it is created. Setting it before setContent is what gives drawn() any
    // values to read.
    isDebugInspectorInfoEnabled = true
    setContent {
        // LocalizationStore and BackgroundPreference are single shared objects, so changes a test
        // makes to them last beyond this composition. The router is new on every call.
        CompositionLocalProvider(
            LocalMarketplaceStore provides store,
            LocalAuthSession provides auth,
            LocalDeepLinkRouter provides DeepLinkRouter(),
            LocalL10n provides LocalizationStore,
            LocalBackgroundPreference provides BackgroundPreference,
            content = content,
        )
    }
}

/** The modifiers of every layout node (a LayoutNode's children are internal to Compose). */
private fun modifiersUnder(node: Any): List<Modifier> {
    // getZSortedChildren is looked up by name at run time, so renaming it in Compose would break
    // this line. The children come back in drawing order.
    val children = node.javaClass.getMethod("getZSortedChildren").invoke(node) as MutableVector<*>
    // Depth-first walk: a node's own modifiers come first, then each child's subtree in z order.
    return (node as LayoutInfo).getModifierInfo().map { it.modifier } + children.asMutableList().flatMap { modifiersUnder(it!!) }
}

/**
 * Keeps, for each modifier, the value of its first inspectable element with that name. Modifiers
 * that are not InspectableValue, that lack the element, or whose value is null are dropped. For
 * example, a background(brush) modifier contributes its Brush under "brush".
 */
private fun ComposeContentTestRule.drawn(property: String) = modifiersUnder(onRoot().fetchSemanticsNode().layoutInfo)
    .mapNotNull { m -> (m as? InspectableValue)?.inspectableElements?.firstOrNull { it.name == property }?.value }

internal fun ComposeContentTestRule.drawnBrushes() = drawn("brush").filterIsInstance<Brush>()

internal fun ComposeContentTestRule.drawnColorFilters() = drawn("colorFilter")

/**
 * The painter keeps its ImageBitmap in a private field, so the field is opened once, when the
 * file's properties initialise, and reused by drawnBitmaps.
 */
private val bitmapOfPainter = BitmapPainter::class.java.getDeclaredField("image").apply { isAccessible = true }

/** What Robolectric records of each bitmap drawn by an Image: its source and size. */
internal fun ComposeContentTestRule.drawnBitmaps() = drawn("painter").filterIsInstance<BitmapPainter>()
    .map { describe(bitmapOfPainter.get(it) as ImageBitmap) }

internal fun describe(bitmap: ImageBitmap): String = shadowOf(bitmap.asAndroidBitmap()).description

/**
 * Decodes the raw bytes and describes the result. Tests treat an equal description from the drawn
 * bitmap as proof that the image came from these bytes.
 */
internal fun describe(bytes: ByteArray): String = shadowOf(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)).description

/**
 * Reads the whole raw resource; use closes the stream even if reading fails.
 */
internal fun drawableBytes(id: Int) = app.resources.openRawResource(id).use { it.readBytes() }

/**
 * NO_WRAP keeps the encoding on one line, with no inserted line breaks.
 */
internal fun base64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
