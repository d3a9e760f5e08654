/*
 * Works out a country and currency code from the device's approximate location and exposes them,
 * with a status text, as Compose state. start checks the location permission. If it is missing,
 * start sets needsPermission and waits for onPermissionResult. requestLocation uses a recent
 * cached fix if one exists; otherwise it asks the enabled network and GPS providers for a single
 * update, with an 8-second timeout. resolve reverse-geocodes the fix on a worker thread and posts
 * the result back through mainHandler. Every failing path ends in applyLocaleFallback, which
 * derives the codes from the device's default locale instead.
 */
package com.example.reuse.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.example.reuse.model.CurrencyCatalog
import java.util.Currency
import java.util.Locale
import java.util.concurrent.Executors

class ApproximateLocationCurrency(context: Context) : LocationListener {
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val mainHandler = Handler(Looper.getMainLooper())

    var countryCode by mutableStateOf<String?>(null)
        private set
    var currencyCode by mutableStateOf<String?>(null)
        private set
    var statusText by mutableStateOf("Standort wird ermittelt…")
        private set
    /**
     * Set once any result, geocoded or fallback, has been applied. The timeout checks it, and
     * applyLocaleFallback will not overwrite a result while currencyCode is also set.
     */
    var didResolve by mutableStateOf(false)
        private set
    var needsPermission by mutableStateOf(false)
        private set

    /**
     * Together with waitingForPermission, this lets start run again only while a permission
     * request is outstanding. Once a lookup has begun, repeated calls return early.
     */
    private var didRequest = false
    private var waitingForPermission = false

    fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    fun start() {
        // Example: the first call without permission sets both flags, so a second call re-checks
        // the permission. After the lookup starts, waitingForPermission is false and later calls
        // do nothing.
        if (didRequest && !waitingForPermission) return
        didRequest = true

        if (!hasLocationPermission()) {
            waitingForPermission = true
            needsPermission = true
            statusText = "Standort-Erlaubnis…"
            return
        }

        waitingForPermission = false
        needsPermission = false
        requestLocation()
    }

    fun onPermissionResult(granted: Boolean) {
        waitingForPermission = false
        needsPermission = false
        if (granted) {
            didRequest = true
            requestLocation()
        } else {
            applyLocaleFallback("Standort abgelehnt – Geräte-Region")
        }
    }

    @SuppressLint("MissingPermission")
    private fun requestLocation() {
        statusText = "Ungefähren Standort laden…"
        try {
            val providers = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            var lastKnown: Location? = null
            for (provider in providers) {
                // runCatching makes a throwing provider count as "no fix". The network provider is
                // tried before GPS, and the first non-null fix wins, whatever its age.
                val loc = runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
                if (loc != null) {
                    lastKnown = loc
                    break
                }
            }

            // A cached fix younger than 30 minutes is good enough.
            if (lastKnown != null && System.currentTimeMillis() - lastKnown.time < 30 * 60 * 1000L) {
                resolve(lastKnown)
                return
            }

            var requested = false
            // Every enabled provider gets a request; onLocationChanged withdraws the rest once one
            // answers.
            for (provider in providers) {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestSingleUpdate(provider, this, Looper.getMainLooper())
                    requested = true
                }
            }

            // No provider is enabled, so a stale cached fix is better than nothing.
            if (!requested) {
                if (lastKnown != null) {
                    resolve(lastKnown)
                } else {
                    applyLocaleFallback("Standort fehlgeschlagen – Geräte-Region")
                }
                return
            }

            // Timeout: use the stale fix or the device region if no update arrived.
            val fallbackLastKnown = lastKnown
            // After 8,000 ms, pending updates are removed and the stale fix or the locale is used,
            // unless didResolve has already been set.
            mainHandler.postDelayed({
                if (didResolve) return@postDelayed
                manager.removeUpdates(this)
                fallbackLastKnown?.let { resolve(it) } ?: applyLocaleFallback("Standort fehlgeschlagen – Geräte-Region")
            }, 8_000)
        } catch (_: Exception) {
            applyLocaleFallback("Standort fehlgeschlagen – Geräte-Region")
        }
    }

    private fun resolve(location: Location) {
        // A fresh single-thread executor is created per call because getFromLocation blocks and
        // must not run on the main thread.
        val worker = Executors.newSingleThreadExecutor()
        worker.execute {
            try {
                if (!Geocoder.isPresent()) {
                    applyLocaleFallbackOnMain("Standort unklar – Geräte-Region")
                    return@execute
                }
                val addresses = Geocoder(appContext, Locale.getDefault()).getFromLocation(location.latitude, location.longitude, 1)
                // Null address lists or missing country codes become an empty string, which
                // selects the fallback below. Uppercasing with Locale.ROOT keeps the code
                // independent of the device language.
                val cc = addresses?.firstOrNull()?.countryCode?.uppercase(Locale.ROOT).orEmpty()
                if (cc.isNotEmpty()) {
                    val currency = CurrencyCatalog.currencyCode(cc)
                    // State fields are written on the main thread, not on the worker.
                    mainHandler.post {
                        countryCode = cc
                        currencyCode = currency
                        statusText = "Währung nach Standort ($cc): $currency"
                        didResolve = true
                    }
                } else {
                    applyLocaleFallbackOnMain("Land unbekannt – Geräte-Region")
                }
            } catch (e: Exception) {
                applyLocaleFallbackOnMain("Standort unklar – Geräte-Region")
                Log.d("Geocode", e.localizedMessage.orEmpty())
            }
        }
        // Lets the lookup finish, then ends the worker thread.
        worker.shutdown()
    }

    private fun applyLocaleFallbackOnMain(reason: String) {
        mainHandler.post { applyLocaleFallback(reason) }
    }

    private fun applyLocaleFallback(reason: String) {
        // A result that is already resolved is kept, so a late failure path cannot replace it.
        if (didResolve && currencyCode != null) return
        // An empty locale country becomes "CH". If the catalog returns an empty code,
        // java.util.Currency for the default locale is tried, and "CHF" is used if that throws.
        val regionCode = Locale.getDefault().country.ifEmpty { "CH" }
        val currency = CurrencyCatalog.currencyCode(regionCode).ifEmpty {
            try {
                Currency.getInstance(Locale.getDefault()).currencyCode
            } catch (_: Exception) {
                "CHF"
            }
        }
        countryCode = regionCode
        currencyCode = currency
        statusText = reason
        didResolve = true
    }

    override fun onLocationChanged(location: Location) {
        // The first answer wins, so the other provider's pending request is withdrawn.
        manager.removeUpdates(this)
        resolve(location)
    }

    /**
     * Provider state changes are ignored; the timeout covers providers that never answer.
     */
    override fun onProviderDisabled(provider: String) = Unit

    override fun onProviderEnabled(provider: String) = Unit

    @Deprecated("Deprecated in API")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
}
