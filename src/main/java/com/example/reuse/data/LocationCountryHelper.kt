/*
 * Finds the device's position and turns it into a country, city and region, exposing progress as
 * Compose state that the UI observes. A caller starts with request(); if no location permission is
 * held, it raises needsPermission and waits for onPermissionResult, otherwise it goes straight to
 * requestLocation. That step uses a last known fix under fifteen minutes old, or asks the enabled
 * providers for one update with a ten-second timeout, falling back to an older fix. Either path
 * ends in resolve, which geocodes on a worker thread and posts every result or error back to the
 * main thread through mainHandler.
 */
package com.example.reuse.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.CountryFolderMap
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Registers itself as the listener for single updates, so removeUpdates(this) cancels every
 * pending provider request at once.
 */
class LocationCountryHelper(context: Context) : LocationListener {
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Holds the CountryFolderMap result, not the raw geocoder name; it stays empty until a lookup
     * succeeds.
     */
    var country by mutableStateOf("")
        private set
    var city by mutableStateOf("")
        private set
    var region by mutableStateOf("")
        private set
    var statusMessage by mutableStateOf("")
        private set
    /**
     * Stays true from request() until a result or error is posted; the timeout callback acts only
     * while it is still true.
     */
    var isBusy by mutableStateOf(false)
        private set
    var hasError by mutableStateOf(false)
        private set
    var needsPermission by mutableStateOf(false)
        private set

    /**
     * Either coarse or fine permission is enough.
     */
    fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * isBusy is set before the permission check, so a missing permission leaves both isBusy and
     * needsPermission true until onPermissionResult is called.
     */
    fun request() {
        hasError = false
        isBusy = true
        statusMessage = LocalizationStore.t("gps.permission")
        if (!hasLocationPermission()) {
            needsPermission = true
            return
        }
        needsPermission = false
        statusMessage = LocalizationStore.t("gps.locating")
        requestLocation()
    }

    /**
     * needsPermission is cleared for both answers; a denial ends the attempt with an error.
     */
    fun onPermissionResult(granted: Boolean) {
        needsPermission = false
        if (!granted) {
            isBusy = false
            hasError = true
            statusMessage = LocalizationStore.t("gps.denied")
            return
        }
        statusMessage = LocalizationStore.t("gps.locating")
        requestLocation()
    }

    private fun requestLocation() {
        try {
            // First provider (in order) that has a last known location wins
            var bestFix: Location? = null
            // Network is tried before GPS, and the first non-null fix is kept even if the other
            // provider has a newer one.
            for (provider in listOf(
                LocationManager.NETWORK_PROVIDER,
                LocationManager.GPS_PROVIDER,
            )) {
                // A failing lookup for one provider, such as a thrown SecurityException, counts as
                // no fix instead of aborting the loop.
                val last = runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
                if (last != null) {
                    bestFix = last
                    break
                }
            }
            // 15 * 60 * 1000 = 900,000 ms: a fix taken 10 minutes ago is used at once, while one
            // taken 20 minutes ago is kept only as a fallback.
            if (bestFix != null && System.currentTimeMillis() - bestFix.time < 15 * 60 * 1000) {
                resolve(bestFix)
                return
            }

            var started = false
            // Both providers can be asked at once when both are enabled; whichever answers first
            // triggers onLocationChanged.
            for (provider in listOf(
                LocationManager.NETWORK_PROVIDER,
                LocationManager.GPS_PROVIDER,
            )) {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestSingleUpdate(provider, this, Looper.getMainLooper())
                    started = true
                }
            }
            // With no enabled provider, a stale fix is still better than nothing; without one, the
            // attempt fails.
            if (!started) {
                val fallback = bestFix
                if (fallback != null) {
                    resolve(fallback)
                } else {
                    isBusy = false
                    hasError = true
                    statusMessage = LocalizationStore.t("gps.noProvider")
                }
                return
            }
            // After 10,000 ms, if nothing has finished, pending updates are cancelled and the
            // stale fix or a timeout error is used.
            mainHandler.postDelayed({
                if (!isBusy) return@postDelayed
                manager.removeUpdates(this)
                val fallback = bestFix
                if (fallback != null) {
                    resolve(fallback)
                } else {
                    isBusy = false
                    hasError = true
                    statusMessage = LocalizationStore.t("gps.timeout")
                }
            }, 10_000)
        } catch (e: Exception) {
            // Catches failures from the update requests themselves; "%s" in the message is
            // replaced by the exception text, or by nothing if it has none.
            isBusy = false
            hasError = true
            statusMessage = LocalizationStore.t("gps.failed").replace("%s", e.localizedMessage ?: "")
        }
    }

    /**
     * Geocoding blocks, so it runs on its own single-thread executor; every state write goes
     * through mainHandler to reach the main thread.
     */
    private fun resolve(location: Location) {
        statusMessage = LocalizationStore.t("gps.resolving")
        val worker = Executors.newSingleThreadExecutor()
        worker.execute {
            try {
                if (!Geocoder.isPresent()) {
                    mainHandler.post {
                        isBusy = false
                        hasError = true
                        statusMessage = LocalizationStore.t("gps.noGeocoder")
                    }
                    return@execute
                }
                val geocoder = Geocoder(appContext, Locale.getDefault())
                // Asks for at most one address using the blocking overload, which is acceptable
                // here only because it runs off the main thread.
                @Suppress("DEPRECATION")
                val results = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                val address = results?.firstOrNull()
                if (address == null) {
                    mainHandler.post {
                        isBusy = false
                        hasError = true
                        statusMessage = LocalizationStore.t("gps.noPlace")
                    }
                    return@execute
                }
                // The country falls back to the country code, then to an empty string, before
                // CountryFolderMap maps it.
                val countryName = address.countryName ?: address.countryCode.orEmpty()
                val mappedCountry = CountryFolderMap.resolve(countryName)
                // The city falls back to subAdminArea, and the region to an empty string.
                val cityName = address.locality ?: address.subAdminArea.orEmpty()
                val regionName = address.adminArea.orEmpty()
                // All fields change together in one main-thread post, which also clears any
                // earlier error.
                mainHandler.post {
                    country = mappedCountry
                    city = cityName
                    region = regionName
                    isBusy = false
                    hasError = false
                    statusMessage = LocalizationStore.t("gps.done")
                }
            } catch (e: Exception) {
                mainHandler.post {
                    isBusy = false
                    hasError = true
                    statusMessage = LocalizationStore.t("gps.failed")
                        .replace("%s", e.localizedMessage ?: "")
                }
            }
        }
        // Lets the lookup finish, then ends the worker thread.
        worker.shutdown()
    }

    private fun fail(message: String) {
        isBusy = false
        hasError = true
        statusMessage = message
    }

    /**
     * The first provider to answer resolves the location; the other provider's request is
     * withdrawn.
     */
    override fun onLocationChanged(location: Location) {
        manager.removeUpdates(this)
        resolve(location)
    }

    /**
     * Provider status and enable or disable events are ignored; only onLocationChanged drives the
     * flow.
     */
    @Deprecated("Deprecated in API")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit
}
