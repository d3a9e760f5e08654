/*
 * Initializes the app-wide singletons once, when the process starts and before any activity is
 * created, so their later reads of context or preferences find them set.
 */
package com.example.reuse

import android.app.Application
import com.example.reuse.auth.DeviceIdentity
import com.example.reuse.config.ReUseAPIConfig
import com.example.reuse.data.BackgroundPreference
import com.example.reuse.data.LocalArchiveStore
import com.example.reuse.l10n.LocalizationStore

open class ReUseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ReUseAPIConfig.init(this)
        DeviceIdentity.init(this)
        LocalizationStore.init(this)
        BackgroundPreference.init(this)
        LocalArchiveStore.init(this)
    }
}
