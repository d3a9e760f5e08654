/*
 * Checks under Robolectric that the app name, a wallpaper bitmap and the target SDK resolve from
 * the built resources and manifest.
 */
package com.example.reuse

import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    @Test
    fun committedIdsResolveInTheResourceTable() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals("ReUse", context.getString(R.string.app_name))
        // decodeResource returns null when the drawable is missing or cannot be decoded as a
        // bitmap.
        assertNotNull(BitmapFactory.decodeResource(context.resources, R.drawable.wp_aurora))
        assertEquals(34, context.applicationInfo.targetSdkVersion)
    }
}
