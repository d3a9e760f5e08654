package com.example.reuse

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import java.lang.reflect.Method
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication

/**
 * The app under Robolectric (robolectric.properties names it). After each test it applies pending
 * state writes and runs the main looper: an apply notice still queued when Robolectric resets the
 * looper is lost, and Compose's UI dispatcher then waits for it forever, so no later Compose test in
 * the JVM gets idle.
 */
class TestReUseApplication : ReUseApplication(), TestLifecycleApplication {
    override fun beforeTest(method: Method) = Unit
    override fun prepareTest(test: Any) = Unit
    override fun afterTest(method: Method) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
