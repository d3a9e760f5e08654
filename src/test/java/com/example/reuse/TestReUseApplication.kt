/*
 * Hooks Robolectric's per-test lifecycle into the app so Compose's main-thread dispatcher keeps
 * working for every test in one JVM. Each test starts by draining the dispatcher and ends by
 * flushing snapshot writes and the main looper.
 */
package com.example.reuse

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import java.lang.reflect.Method
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication

/**
 * The app under Robolectric (robolectric.properties names it). Compose's UI dispatcher posts one
 * message to the main looper and posts no other until that one has run; when Robolectric resets the
 * looper between tests that message can be lost (a background thread may still dispatch after the
 * test ended), and from then on no state write is applied, so no later Compose test in the JVM gets
 * idle. After each test the pending writes are applied and the looper run; before each test the
 * dispatcher's own callback runs once, which takes whatever was left and lets it post again.
 */
class TestReUseApplication : ReUseApplication(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        // This reads the private field dispatchCallback by reflection. If Compose renames that
        // field, getDeclaredField throws NoSuchFieldException and every test fails here.
        val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }
        (callback.get(dispatcher) as Runnable).run()
    }
    override fun prepareTest(test: Any) = Unit
    override fun afterTest(method: Method) {
        // The writes are applied first so their observers can post work, which the idle below then
        // runs.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
