/*
 * Holds the app-wide marketplace state as observable Compose properties and keeps it in sync with
 * three stores: JSON in SharedPreferences for filters, favourites and own-listing ids, a local
 * archive for chats and deleted items, and the server for listings. Construction seeds the guest
 * user, restores saved preferences and archives, then fetches country folders and listings on the
 * main-thread scope. Screens read getFilteredListings or filteredListings, which apply category,
 * debounced search, price, refurbished and sort filters over the current listings. Filter setters
 * and listing, favourite and publish changes call persist, and every conversation change goes
 * through updateConversations so chats are written to the archive. Both persist and persistChats
 * are skipped while their guard flags are set during restore, init and chat deletion.
 */
package com.example.reuse.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.reuse.l10n.CategoryL10n
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.CategoryCatalog
import com.example.reuse.model.ChatMessage
import com.example.reuse.model.Conversation
import com.example.reuse.model.CurrencyCatalog
import com.example.reuse.model.Listing
import com.example.reuse.model.ListingSortOption
import com.example.reuse.model.PersistedMarketplaceState
import com.example.reuse.model.ReUseUser
import com.example.reuse.model.SellDraft
import com.example.reuse.model.Seller
import com.example.reuse.network.AuthService
import com.example.reuse.util.ImageCompressor
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * App-weiter Marktplatz-Zustand.
 * Enthält Listings, Verkäufer, Chats, Favoriten, "Meine Anzeigen", Filter-State
 * und den eingeloggten Benutzer. Filter, Favoriten und eigene Anzeigen werden in
 * [SharedPreferences] gespeichert. Der Seed liefert NUR den eingeloggten
 * Benutzer — Listings kommen über [refreshListingsFromServer] vom Server.
 */
class MarketplaceStore(context: Context) {

    /**
     * Date helpers used for archive timestamps and for parsing the server's account creation date;
     * all of them format and parse in UTC.
     */
    companion object {
        /**
         * SharedPreferences file name; the saved state lives under persistenceKey inside this
         * file.
         */
        private const val PREFS = "reuse"

        /**
         * Builds a new SimpleDateFormat on every call, so no formatter instance is shared between
         * callers, and always writes UTC with a literal trailing Z.
         */
        private fun iso8601(date: Date): String {
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            return fmt.format(date)
        }

        /**
         * Tries each pattern in order and returns the first successful parse, or null when none of
         * them accepts the input.
         */
        private fun parseIso8601(raw: String): Date? {
            val formats = listOf(
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ssZ",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            )
            // Order matters: an input with milliseconds fails the first two patterns at the dot
            // and only the third accepts it, while a numeric offset such as +0100 is only accepted
            // by the second.
            for (pattern in formats) {
                try {
                    val fmt = SimpleDateFormat(pattern, Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }
                    return fmt.parse(raw)
                } catch (_: Exception) {
                    // nächstes Muster
                }
            }
            // Callers treat null as "keep the previous value" (see syncCurrentUser).
            return null
        }
    }

    /**
     * The application context is kept rather than the one passed in, so the store does not hold on
     * to whichever context created it.
     */
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed child (a debounce or network launch) from cancelling the
     * others, and Main.immediate runs launched code on the main thread, starting at once when
     * already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // ---- State ----
    var listings by mutableStateOf<List<Listing>>(emptyList())
        private set

    var sellers by mutableStateOf<List<Seller>>(emptyList()); private set
    var conversations by mutableStateOf<List<Conversation>>(emptyList()); private set
    /**
     * Both sets are written to prefs by persist and read back by restore; myListingIds also makes
     * isCurrentUserSeller true for listings this device published.
     */
    var favoriteIds by mutableStateOf<Set<UUID>>(emptySet()); private set
    var myListingIds by mutableStateOf<Set<UUID>>(emptySet()); private set
    /**
     * Backing field for searchText; the public setter writes here and then persists, so every
     * keystroke is saved even before the debounce commits it.
     */
    private var _searchText by mutableStateOf("")
    /** Live keystrokes in the search box (persisted on each edit). */
    var searchText: String
        get() = _searchText
        set(value) {
            _searchText = value
            persist()
        }
    /**
     * Text used by [getFilteredListings]. Updates only after the user stops
     * typing for [searchDebounceMs] ms (or immediately when clearing the box).
     */
    var committedSearchText by mutableStateOf("")
    /**
     * Holds the pending debounce coroutine so that a newer keystroke can cancel it.
     */
    private var searchDebounceJob: Job? = null
    /**
     * Debounce delay in milliseconds, so a search only applies 4 seconds after the last edit.
     */
    private val searchDebounceMs = 4000L
    /**
     * The private backing fields with persisting public setters below follow the same pattern:
     * assigning the public property updates Compose state and then calls persist, which does
     * nothing while isRestoring is true.
     */
    private var _selectedCategoryId by mutableStateOf<String?>(null)
    var selectedCategoryId: String?
        get() = _selectedCategoryId
        set(value) {
            _selectedCategoryId = value
            persist()
        }
    private var _maxPrice by mutableStateOf<Double?>(null)
    var maxPrice: Double?
        get() = _maxPrice
        set(value) {
            _maxPrice = value
            persist()
        }
    private var _onlyRefurbished by mutableStateOf(false)
    var onlyRefurbished: Boolean
        get() = _onlyRefurbished
        set(value) {
            _onlyRefurbished = value
            persist()
        }
    private var _sortOption by mutableStateOf(ListingSortOption.Newest)
    var sortOption: ListingSortOption
        get() = _sortOption
        set(value) {
            _sortOption = value
            persist()
        }
    /**
     * Defaults to true and is reset to true by resetFilters and by restore when the saved value is
     * missing.
     */
    private var _searchHomeCountryOnly by mutableStateOf(true)
    /** Startseite + Suche: nur Angebote im Land des Suchenden (Standard an). */
    var searchHomeCountryOnly: Boolean
        get() = _searchHomeCountryOnly
        set(value) {
            _searchHomeCountryOnly = value
            persist()
        }
    /** Listing UUID -> Fotodaten. */
    var listingPhotoData by mutableStateOf<Map<UUID, List<ByteArray>>>(emptyMap())
        private set
    /**
     * True only while refreshListingsFromServer is running; the finally block clears it even when
     * the fetch fails.
     */
    var isLoadingListings by mutableStateOf(false)
        private set

    /** Archivierte (gelöschte) Chats. */
    var archivedChats by mutableStateOf<List<ArchivedChatMeta>>(emptyList())
        private set
    /** Gelöschte Listings (Archiv). */
    var archivedListings by mutableStateOf<List<ArchivedListingMeta>>(emptyList())
        private set

    /**
     * Single prefs key holding the whole persisted state as one JSON string.
     */
    private val persistenceKey = "reuse.marketplace.state.v2"
    /**
     * Starts as a guest seller with a fixed UUID and empty username. The id is stamped as sellerId
     * on listings published from this device, and the empty username keeps username-based
     * ownership checks from matching.
     */
    var currentUser by mutableStateOf(
        Seller(
            UUID.fromString("AAAAAAAA-AAAA-AAAA-AAAA-AAAAAAAAAAAA"),
            "Gast",
            "",
            0.0,
            0,
            Date(),
            false,
            "",
            ""
        )
    )
        private set

    /**
     * While true, persist returns immediately so that setters called from restore do not write
     * back the half-restored state.
     */
    private var isRestoring = false
    /**
     * While true, persistChats skips writing conversations to the archive.
     */
    private var suppressChatPersist = false

    /**
     * Order matters: the archive store must be initialised before folders are ensured and archives
     * loaded, and prefs are restored after the seed so saved values override the seeded defaults.
     */
    init {
        LocalArchiveStore.init(appContext)
        LocalArchiveStore.ensureBaseFolders()
        // Both guards are raised before seeding; isRestoring is lowered again before restore,
        // which manages the flag itself.
        isRestoring = true
        suppressChatPersist = true
        seed()
        isRestoring = false
        // Restores filters, favourites and own-listing ids, but not listings or chats.
        restore()
        archivedChats = LocalArchiveStore.loadArchivedChats()
        archivedListings = LocalArchiveStore.loadArchivedListings()
        suppressChatPersist = false
        // Country folders are synced before listings are fetched, inside one coroutine, so the two
        // steps run in sequence.
        scope.launch {
            syncCountryFolders()
            refreshListingsFromServer()
        }
    }

    /**
     * Entry point for the search box: it stores the raw text at once and only schedules the
     * committed text that filtering uses.
     */
    fun updateSearchText(value: String) {
        searchText = value
        scheduleSearchCommit()
    }

    /** Übernimmt den Suchtext erst nach der Debounce-Zeit; ein leeres Feld wird sofort übernommen. */
    fun scheduleSearchCommit() {
        // Cancelling the previous job means only the last edit within the debounce window can
        // commit.
        searchDebounceJob?.cancel()
        // The snapshot lets the delayed job check that the text has not changed since this edit.
        val snapshot = searchText
        searchDebounceJob = scope.launch {
            delay(searchDebounceMs)
            // Example: typing "lam" and then "lamp" within 4 s cancels the first job, and only
            // "lamp" is committed 4 s after the last key.
            if (searchText == snapshot) {
                committedSearchText = snapshot
            }
        }
        // A blank or whitespace-only box clears the filter immediately instead of after the delay.
        if (searchText.trim().isEmpty()) {
            searchDebounceJob?.cancel()
            committedSearchText = ""
        }
    }

    /**
     * Replaces the listing catalogue with the server's version via mergeRemoteListings; any
     * exception leaves the current listings untouched.
     */
    suspend fun refreshListingsFromServer() {
        isLoadingListings = true
        try {
            val remote = AuthService().fetchListings()
            mergeRemoteListings(remote)
        } catch (_: Exception) {
            // Offline-Fallback: lokaler Katalog bleibt unverändert.
        } finally {
            isLoadingListings = false
        }
    }

    /**
     * Merges server listings into the local list. Listings whose asin starts with the seed prefix
     * are dropped, local listings the server lacks are kept, and existing objects are updated in
     * place. It also marks listings sold under the current username as mine, caches decoded
     * photos, and persists.
     */
    fun mergeRemoteListings(remote: List<Listing>) {
        // The prefix check upper-cases first, so the comparison ignores case.
        val serverListings = remote.filter { !it.asin.uppercase(Locale.US).startsWith("RUSEED") }
        // Local-only listings survive a refresh, for example one just published whose upload has
        // not yet come back from the server.
        val localOnlyListings = listings.filter { local ->
            !local.asin.uppercase(Locale.US).startsWith("RUSEED") &&
                serverListings.none { it.id == local.id }
        }
        // Keyed by id, so a server listing with the same id as a local one replaces the entry
        // rather than duplicating it.
        val merged = localOnlyListings.associateBy { it.id }.toMutableMap()
        val mine = myListingIds.toMutableSet()
        val photos = listingPhotoData.toMutableMap()
        for (remoteListing in serverListings) {
            // Updating the existing object keeps references other code already holds, and keeps
            // local image data when the server sends none.
            val existing = listings.firstOrNull { it.id == remoteListing.id }
            if (existing != null) {
                existing.title = remoteListing.title
                existing.price = remoteListing.price
                existing.currency = remoteListing.currency
                existing.categoryId = remoteListing.categoryId
                existing.condition = remoteListing.condition
                existing.description = remoteListing.description
                existing.location = remoteListing.location
                existing.country = remoteListing.country
                existing.sellerUsername = remoteListing.sellerUsername
                existing.asin = remoteListing.asin
                existing.isNegotiable = remoteListing.isNegotiable
                existing.titleDe = remoteListing.titleDe
                existing.titleEn = remoteListing.titleEn
                existing.titleEs = remoteListing.titleEs
                existing.descriptionDe = remoteListing.descriptionDe
                existing.descriptionEn = remoteListing.descriptionEn
                existing.descriptionEs = remoteListing.descriptionEs
                existing.sourceLanguage = remoteListing.sourceLanguage
                // The image flag is OR-ed, so a server copy without an image never clears a local
                // image.
                existing.hasImage = remoteListing.hasImage || existing.hasImage
                // Empty image strings from the server are treated as "no change" rather than as a
                // deletion.
                if (remoteListing.imagesBase64.isNotEmpty()) {
                    existing.imagesBase64 = remoteListing.imagesBase64
                }
                if (remoteListing.imageBase64.isNotEmpty()) {
                    existing.imageBase64 = remoteListing.imageBase64
                }
                if (remoteListing.imageThumbBase64.isNotEmpty()) {
                    existing.imageThumbBase64 = remoteListing.imageThumbBase64
                }
                // When the same id appears twice in the server list, the later entry wins in
                // merged.
                merged[remoteListing.id] = existing
            } else {
                merged[remoteListing.id] = remoteListing
            }
            // Eigene Inserate über sellerUsername-Abgleich mit dem eingeloggten
            // Benutzer erkennen.
            if (remoteListing.sellerUsername.isNotEmpty() &&
                remoteListing.sellerUsername.equals(currentUser.username, ignoreCase = true)
            ) {
                mine.add(remoteListing.id)
            }
            // Server-Fotos gleich in den In-Memory-Cache übernehmen, damit
            // [photoDatas] sie ohne weiteren Decode liefern kann.
            if (remoteListing.decodedPhotoDatas.isNotEmpty()) {
                photos[remoteListing.id] = remoteListing.decodedPhotoDatas
            }
        }
        // Ids are only added here, never removed, so listings published on this device stay marked
        // as mine.
        myListingIds = mine
        listingPhotoData = photos
        // The seed filter is applied again on the merged values, and the result is ordered newest
        // first.
        listings = merged.values
            .filter { !it.asin.uppercase(Locale.US).startsWith("RUSEED") }
            .sortedByDescending { it.createdAt }
        persist()
    }

    /**
     * Empty photo lists are ignored so they never overwrite a cached entry.
     */
    fun cacheListingPhotos(id: UUID, datas: List<ByteArray>) {
        if (datas.isEmpty()) return
        listingPhotoData = listingPhotoData + (id to datas)
    }

    /**
     * Mirrors the signed-in account into currentUser, keeping the same id so sellerId checks stay
     * stable across sign-in and sign-out.
     */
    fun syncCurrentUser(from: ReUseUser?) {
        if (from == null) {
            // Signing out resets the profile to the guest values but keeps the id and member-since
            // date.
            currentUser = currentUser.copy(name = "Gast", location = "", rating = 0.0, reviewCount = 0, username = "")
            return
        }
        // Mitgliedsdatum bleibt erhalten, wenn createdAt nicht geparst werden kann.
        val previousMemberSince = currentUser.memberSince
        // createdAt is normalised by replacing the space with T and appending Z, so a
        // space-separated timestamp matches the first pattern of parseIso8601.
        currentUser = currentUser.copy(
            name = from.username,
            location = from.locationLabel,
            rating = from.displayRating,
            reviewCount = from.displayReviewCount,
            memberSince = parseIso8601("${from.createdAt.replace(" ", "T")}Z") ?: previousMemberSince,
            username = from.username
        )
    }

    /**
     * Network failure yields an empty list, and then no country folders are created.
     */
    private suspend fun syncCountryFolders() {
        val countries = runCatching { AuthService().countries() }.getOrDefault(emptyList())
        if (countries.isNotEmpty()) LocalArchiveStore.ensureCountryFolders(countries)
    }

    /**
     * Builds the visible list from the current listings in a fixed order: category, committed
     * search, maximum price, refurbished flag, then sort.
     */
    fun getFilteredListings(): List<Listing> {
        var result = listings
        selectedCategoryId?.let { selectedId ->
            val descendantIds = CategoryCatalog.descendantIds(selectedId)
            // Matches in both directions: with "a.b" selected, listings in "a.b", "a.b.c" and
            // parent "a" all pass, along with any id the catalogue reports as a descendant.
            result = result.filter {
                descendantIds.contains(it.categoryId) ||
                    it.categoryId.startsWith("${selectedId}.") ||
                    it.categoryId == selectedId ||
                    selectedId.startsWith("${it.categoryId}.")
            }
        }
        // Uses the debounced committedSearchText, not the live searchText, so results change only
        // after the debounce.
        val q = committedSearchText.trim()
        if (q.isNotEmpty()) {
            val lower = q.lowercase(Locale.getDefault())
            // An exact asin match, ignoring case, is looked up in all listings and returned alone.
            // This skips the category, price, refurbished and sort filters.
            val asinMatch = listings.firstOrNull { it.asin.trim().equals(q, ignoreCase = true) }
            if (asinMatch != null) {
                return listOf(asinMatch)
            }
            // Otherwise it does a case-insensitive substring search over the titles and
            // descriptions in every language, plus location, category path and asin.
            result = result.filter {
                listOf(
                    it.title, it.titleDe, it.titleEn, it.titleEs,
                    it.description, it.descriptionDe, it.descriptionEn, it.descriptionEs,
                    it.location, it.categoryPathLabel, it.asin.trim()
                )
                    .any { s -> s.lowercase(Locale.getDefault()).contains(lower) }
            }
        }
        // The price limit is inclusive, so with maxPrice 50.0 a listing priced exactly 50.0 is
        // kept.
        maxPrice?.let { m -> result = result.filter { it.price <= m } }
        if (onlyRefurbished) result = result.filter { it.isRefurbished }

        // Newest and Oldest use createdAt, while EndingSoonest uses endsAt in ascending order.
        result = when (sortOption) {
            ListingSortOption.Newest -> result.sortedByDescending { it.createdAt }
            ListingSortOption.Oldest -> result.sortedBy { it.createdAt }
            ListingSortOption.HighestPrice -> result.sortedByDescending { it.price }
            ListingSortOption.LowestPrice -> result.sortedBy { it.price }
            ListingSortOption.EndingSoonest -> result.sortedBy { it.endsAt }
            // Sorts by category label ignoring case; listings with the same label are ordered
            // newest first.
            ListingSortOption.ByCategory -> result.sortedWith { a, b ->
                val cmp = a.categoryPathLabel.compareTo(b.categoryPathLabel, ignoreCase = true)
                if (cmp != 0) cmp else b.createdAt.compareTo(a.createdAt)
            }
        }
        return result
    }

    /** Home-Tab: lokale Suche optional auf das Suchland des Nutzers begrenzen. */
    fun filteredListings(homeCountry: String?): List<Listing> {
        // Starts from the fully filtered and sorted list, so the country restriction only narrows
        // the result and keeps its order.
        var result = getFilteredListings()
        // Skipped when the toggle is off or no home country is known. Otherwise a listing passes
        // on an exact country match or when its location text contains the country name.
        if (searchHomeCountryOnly && !homeCountry.isNullOrEmpty()) {
            result = result.filter { listing ->
                listing.country.equals(homeCountry, ignoreCase = true) ||
                    listing.location.contains(homeCountry, ignoreCase = true)
            }
        }
        return result
    }

    /**
     * Both lists keep the order of listings; ids with no matching listing are simply ignored.
     */
    fun getFavoriteListings(): List<Listing> = listings.filter { favoriteIds.contains(it.id) }
    fun getMyListings(): List<Listing> = listings.filter { myListingIds.contains(it.id) }

    /**
     * Shows the latest-listings title when no category is selected, and a fallback title when the
     * selected id is not in the catalogue.
     */
    val selectedCategoryTitle: String
        get() {
            val id = selectedCategoryId ?: return LocalizationStore.t("home.latestListings")
            return CategoryCatalog.node(id)?.let(CategoryL10n::nodeName) ?: LocalizationStore.t("home.listingsFallback")
        }

    /**
     * Looks up the seller by id among the seeded sellers, which only ever contain currentUser.
     */
    fun seller(forListing: Listing): Seller? = sellers.firstOrNull { it.id == forListing.sellerId }
    fun listing(id: UUID): Listing? = listings.firstOrNull { it.id == id }

    /**
     * Flips membership on a copy of the set and assigns the copy, so Compose sees a new value,
     * then persists.
     */
    fun toggleFavorite(id: UUID) {
        val set = favoriteIds.toMutableSet()
        if (set.contains(id)) set.remove(id) else set.add(id)
        favoriteIds = set
        persist()
    }
    fun isFavorite(id: UUID): Boolean = favoriteIds.contains(id)

    /**
     * Both go through the persisting selectedCategoryId setter.
     */
    fun selectCategory(id: String?) { selectedCategoryId = id }
    fun clearCategoryFilter() { selectedCategoryId = null }

    /** Übersetzungen von Titel und Beschreibung beim Veröffentlichen. */
    data class PublishI18n(
        val titleDe: String,
        val titleEn: String,
        val titleEs: String,
        val descDe: String,
        val descEn: String,
        val descEs: String,
        val source: String,
    )

    /**
     * Creates a listing from a draft and adds it locally; it returns null when the draft cannot be
     * published. The listing goes to the front of the list, is marked as mine, has its compressed
     * photos cached and is persisted, but it is not sent to the server here.
     */
    fun publish(
        draft: SellDraft,
        sellerCountry: String? = null,
        sellerUsername: String? = null,
        i18n: PublishI18n? = null,
    ): Listing? {
        /**
         * Nothing is created or persisted for a draft that reports it cannot be published.
         */
        if (!draft.canPublish) return null
        /**
         * A decimal comma becomes a dot, so "12,50" gives 12.5; unparsable text gives a price of
         * 0.0.
         */
        val price = draft.priceText.replace(",", ".").toDoubleOrNull() ?: 0.0
        val cat = CategoryCatalog.node(draft.categoryId)
        val symbol = cat?.resolvedSymbol ?: "tag"
        val id = UUID.randomUUID()
        /**
         * Missing values fall back to defaults: country becomes "Other", and an empty description
         * gets a placeholder.
         */
        val country = sellerCountry ?: "Other"
        val description = if (draft.description.isNotEmpty()) draft.description else "Keine Beschreibung."
        // Fotos für die Netzwerk-Nutzlast komprimieren und als Base64 ablegen.
        val networkPhotos = ImageCompressor.compressForNetworkPayload(draft.photoDatas)
        /**
         * Photos are compressed before encoding, and the base64 strings are stored on the listing
         * itself.
         */
        val b64List = networkPhotos.map { Base64.encodeToString(it, Base64.NO_WRAP) }
        /**
         * The thumbnail is made only from the first compressed photo; without photos the thumbnail
         * string is empty.
         */
        val thumbBase64 = networkPhotos.firstOrNull()?.let { ImageCompressor.makeThumb(it) }
            ?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
            .orEmpty()
        val username = sellerUsername ?: currentUser.username
        /**
         * Joins the non-empty username and the country with a middle dot; with an empty username
         * only the country remains.
         */
        val sellerLine = listOfNotNull(username.takeIf { it.isNotEmpty() }, country).joinToString(" · ")
        val created = Date()
        /**
         * The expiry date is set 30 calendar days after creation.
         */
        val expires = Calendar.getInstance().apply { time = created; add(Calendar.DAY_OF_YEAR, 30) }.time
        val listing = Listing(
            id,
            draft.title.trim(),
            price,
            draft.currencyCode,
            draft.categoryId,
            draft.condition,
            description,
            sellerLine,
            created,
            expires,
            symbol,
            listOf(0.35, 0.62, 0.98),
            "",
            currentUser.id,
            draft.isNegotiable,
            draft.shippingAvailable,
            0,
            false,
            CurrencyCatalog.generateASIN(),
            country,
            username,
            i18n?.titleDe ?: draft.title,
            i18n?.titleEn ?: draft.title,
            i18n?.titleEs ?: draft.title,
            i18n?.descDe ?: description,
            i18n?.descEn ?: description,
            i18n?.descEs ?: description,
            i18n?.source ?: "de",
            b64List.firstOrNull().orEmpty(),
            b64List,
            thumbBase64,
            b64List.isNotEmpty() || thumbBase64.isNotEmpty(),
        )
        /**
         * The cache holds the compressed bytes, so photoDatas returns the same data that was
         * encoded into the listing.
         */
        if (networkPhotos.isNotEmpty()) listingPhotoData = listingPhotoData + (id to networkPhotos)
        /**
         * Prepending keeps the new listing at the top, matching the default newest-first order.
         */
        listings = listOf(listing) + listings
        myListingIds = myListingIds + listing.id
        persist()
        return listing
    }

    /**
     * Only works for listings the current user sells. It archives locally first, then asks the
     * server to delete and ignores any failure. After that it drops the listing everywhere in
     * local state and removes chats about it.
     */
    suspend fun deleteListing(listing: Listing) {
        // Nur der Verkäufer darf eigene Inserate löschen.
        if (!isCurrentUserSeller(listing)) return
        // Erst archivieren …
        LocalArchiveStore.archiveListing(
            listing,
            mapOf(
                "id" to listing.id.toString(),
                "title" to listing.title,
                "price" to listing.price,
                "currency" to listing.currency,
                "country" to listing.country,
                "asin" to listing.asin,
                "categoryId" to listing.categoryId,
                "condition" to listing.condition.rawValue,
                "description" to listing.description,
                "sellerUsername" to listing.sellerUsername,
                "deletedAt" to iso8601(Date()),
            ),
        )
        // The archive list is reloaded after writing, so archivedListings shows the new entry.
        archivedListings = LocalArchiveStore.loadArchivedListings()
        // … dann vom Server entfernen.
        val username = listing.sellerUsername.ifEmpty { currentUser.username }
        // Local removal below runs whether or not the server call succeeds.
        try {
            AuthService().deleteListing(listing.id.toString(), listing.country, username)
        } catch (_: Exception) {
            // Lokales Archiv bleibt der Fallback, wenn der Server nicht erreichbar ist.
        }
        // The id is also removed from mine, from photos and from favourites, so no stale id is
        // left in the persisted sets.
        listings = listings.filterNot { it.id == listing.id }
        myListingIds = myListingIds - listing.id
        listingPhotoData = listingPhotoData - listing.id
        favoriteIds = favoriteIds - listing.id
        persist()
        // Chats about the deleted listing are dropped through updateConversations, which saves the
        // remaining chats.
        updateConversations(conversations.filterNot { it.listingId == listing.id })
    }

    /**
     * Archives the conversation together with its listing, if one is still present, before
     * removing it from the list.
     */
    fun deleteChat(conversationId: UUID) {
        val idx = conversations.indexOfFirst { it.id == conversationId }
        if (idx < 0) return
        val conv = conversations[idx]
        val listing = listing(conv.listingId)
        LocalArchiveStore.archiveChat(conv, listing)
        archivedChats = LocalArchiveStore.loadArchivedChats()
        // Chat saving is turned off during removal, so persistChats does not rewrite the remaining
        // conversations.
        suppressChatPersist = true
        val updated = conversations.toMutableList()
        updated.removeAt(idx)
        updateConversations(updated)
        suppressChatPersist = false
    }

    /**
     * Checks the in-memory cache first, then falls back to decoding the listing's stored images
     * and caches the result.
     */
    fun photoDatas(forListingId: UUID): List<ByteArray> {
        val cached = listingPhotoData[forListingId]
        // An empty cached list counts as a miss, so decoding is tried again.
        if (!cached.isNullOrEmpty()) return cached
        val decoded = listing(forListingId)?.decodedPhotoDatas
        if (!decoded.isNullOrEmpty()) {
            // Caching the decoded photos means later calls skip decoding.
            listingPhotoData = listingPhotoData + (forListingId to decoded)
            return decoded
        }
        return emptyList()
    }

    fun photoData(forListingId: UUID): ByteArray? = photoDatas(forListingId).firstOrNull()

    fun wouldMessageSelf(forListing: Listing): Boolean = isCurrentUserSeller(forListing)

    /**
     * Returns null when the user would message their own listing. A listing has at most one
     * conversation; a new one starts with a greeting message and is saved through
     * updateConversations.
     */
    fun startOrOpenChat(forListing: Listing): Conversation? {
        if (wouldMessageSelf(forListing)) return null
        // An existing chat for the listing is returned unchanged and is not moved to the front.
        conversations.firstOrNull { it.listingId == forListing.id }?.let { return it }
        // Name falls back from sellerUsername to the seller record and then to a localized
        // placeholder.
        val sellerName = forListing.sellerUsername.ifEmpty {
            seller(forListing)?.name ?: LocalizationStore.t("seller.fallback")
        }
        // The archive file name is fixed when the chat is created and stored on the conversation.
        val fileName = LocalArchiveStore.chatFileName(forListing.title, Date(), forListing.asin)
        val conversation = Conversation(
            id = UUID.randomUUID(),
            listingId = forListing.id,
            otherUserName = sellerName,
            lastMessage = "Hallo, ist das noch verfügbar?",
            updatedAt = Date(),
            unreadCount = 0,
            messages = listOf(ChatMessage(id = UUID.randomUUID(), text = "Hallo, ist das noch verfügbar?", sentAt = Date(), isFromMe = true)),
            listingTitle = forListing.title,
            asin = forListing.asin,
            localFileName = fileName,
        )
        updateConversations(listOf(conversation) + conversations)
        return conversation
    }

    /**
     * Appends an outgoing text message and refreshes the conversation's preview text and timestamp
     * in place. The conversation keeps its position in the list.
     */
    fun sendMessage(text: String, inConversationId: UUID) {
        val trimmed = text.trim()
        // Whitespace-only text and unknown conversation ids are ignored.
        if (trimmed.isEmpty()) return
        val idx = conversations.indexOfFirst { it.id == inConversationId }
        if (idx < 0) return
        val message = ChatMessage(UUID.randomUUID(), trimmed, Date(), true)
        val updated = conversations.toMutableList()
        val conv = updated[idx]
        val newMessages = conv.messages + message
        // The conversation is replaced with a copy and the list is reassigned, so Compose sees the
        // change.
        updated[idx] = conv.copy(lastMessage = trimmed, updatedAt = Date(), messages = newMessages)
        updateConversations(updated)
    }

    /**
     * Sends a price offer message; it returns without sending when PriceInputFilter rejects the
     * cleaned amount or the conversation is unknown.
     */
    fun sendPriceOffer(amountText: String, currency: String, inConversationId: UUID) {
        val amt = PriceInputFilter.filter(amountText.trim())
        if (!PriceInputFilter.isValidOffer(amt)) return
        val idx = conversations.indexOfFirst { it.id == inConversationId }
        if (idx < 0) return
        val negotiable = LocalizationStore.t("price.negotiableShort")
        // The template's first three %s placeholders are filled in order: currency, amount, then
        // the short negotiable label.
        val newText = LocalizationStore.t("messages.offer.body").replaceFirst("%s", currency).replaceFirst("%s", amt).replaceFirst("%s", negotiable)
        val message = ChatMessage(UUID.randomUUID(), newText, Date(), true, ChatMessage.Kind.PriceOffer, null)
        val updated = conversations.toMutableList()
        val conv = updated[idx]
        val newMessages = conv.messages + message
        updated[idx] = conv.copy(lastMessage = newText, updatedAt = Date(), messages = newMessages)
        updateConversations(updated)
    }

    /**
     * Lets the seller answer an offer once: the offer is marked accepted or rejected, and a
     * localized reply is appended as a text message.
     */
    fun respondToPriceOffer(messageId: UUID, accept: Boolean, inConversationId: UUID) {
        val convIdx = conversations.indexOfFirst { it.id == inConversationId }
        if (convIdx < 0) return
        val listing = listing(conversations[convIdx].listingId)
        // Only the seller of the listing may respond; if the listing is gone, nothing happens.
        if (listing == null || !isCurrentUserSeller(listing)) return
        val msgIdx = conversations[convIdx].messages.indexOfFirst { it.id == messageId }
        if (msgIdx < 0) return
        val msg = conversations[convIdx].messages[msgIdx]
        // Ignores messages that are not offers and offers that already have a response.
        if (!msg.isPriceOffer || msg.offerResponse != null) return
        val resp = LocalizationStore.t(if (accept) "messages.offer.acceptedReply" else "messages.offer.rejectedReply")
        // The offer is marked and the reply appended in one list, so both changes are saved
        // together.
        val updatedMessages = conversations[convIdx].messages.toMutableList().apply {
            set(msgIdx, msg.copy(offerResponse = if (accept) ChatMessage.OfferResponse.Accepted else ChatMessage.OfferResponse.Rejected))
            add(ChatMessage(UUID.randomUUID(), resp, Date(), true, ChatMessage.Kind.Text, null))
        }
        val updated = conversations.toMutableList().apply {
            set(convIdx, get(convIdx).copy(
                lastMessage = resp,
                updatedAt = Date(),
                messages = updatedMessages,
            ))
        }
        updateConversations(updated)
    }

    /**
     * Ownership is true in three cases: the usernames match ignoring case (both non-empty), or the
     * sellerId is this user's id, or the id was recorded in myListingIds.
     */
    fun isCurrentUserSeller(of: Listing): Boolean {
        if (of.sellerUsername.isNotEmpty() && currentUser.username.isNotEmpty() &&
            of.sellerUsername.equals(currentUser.username, ignoreCase = true)
        ) {
            return true
        }
        // The id and myListingIds checks also cover a guest with an empty username.
        return of.sellerId == currentUser.id || myListingIds.contains(of.id)
    }

    /**
     * Every change to conversations goes through here, so the archive copy is updated with each
     * change.
     */
    private fun updateConversations(value: List<Conversation>) {
        conversations = value
        persistChats()
    }

    /**
     * Rewrites every conversation on each call, not only the one that changed.
     */
    private fun persistChats() {
        if (suppressChatPersist) return
        for (conv in conversations) {
            LocalArchiveStore.saveConversation(conv, listing(conv.listingId))
        }
    }

    /**
     * Each property here goes through its persisting setter, so prefs are written once per field.
     * committedSearchText is cleared directly so results update without waiting for the debounce.
     */
    fun resetFilters() {
        selectedCategoryId = null
        maxPrice = null
        onlyRefurbished = false
        sortOption = ListingSortOption.Newest
        searchText = ""
        committedSearchText = ""
        searchHomeCountryOnly = true
    }

    /**
     * Saves the filters, favourites and own-listing ids as one JSON object; listings, photos and
     * chats are not saved here.
     */
    private fun persist() {
        // Nothing is written during restore, so restore does not save a mix of old and new values.
        if (isRestoring) return
        val state = PersistedMarketplaceState(
            searchText = searchText,
            selectedCategoryId = selectedCategoryId,
            maxPrice = maxPrice,
            onlyRefurbished = onlyRefurbished,
            sortOption = sortOption.rawValue,
            favoriteIds = favoriteIds.toList(),
            myListingIds = myListingIds.toList(),
            searchHomeCountryOnly = searchHomeCountryOnly,
        )
        try {
            // apply() writes asynchronously; any serialisation error is swallowed and the previous
            // saved value stays in place.
            prefs.edit()
                .putString(persistenceKey, JSONObject().apply {
                    put("searchText", state.searchText)
                    put("selectedCategoryId", state.selectedCategoryId ?: JSONObject.NULL)
                    put("maxPrice", state.maxPrice ?: JSONObject.NULL)
                    put("onlyRefurbished", state.onlyRefurbished)
                    put("sortOption", state.sortOption)
                    put("favoriteIds", JSONArray(state.favoriteIds.map { it.toString() }))
                    put("myListingIds", JSONArray(state.myListingIds.map { it.toString() }))
                    put("searchHomeCountryOnly", state.searchHomeCountryOnly)
                }.toString())
                .apply()
        } catch (_: Exception) { /* ignorieren */ }
    }

    /**
     * Loads the saved JSON. A missing key leaves the defaults, and a corrupt value stops the
     * restore early while still clearing isRestoring.
     */
    private fun restore() {
        val saved = prefs.getString(persistenceKey, null) ?: return
        try {
            val json = JSONObject(saved)
            // Raised before the first setter call, since each setter would otherwise call persist.
            isRestoring = true
            searchText = json.optString("searchText", "")
            committedSearchText = searchText
            val catId = if (json.isNull("selectedCategoryId")) null
            else json.optString("selectedCategoryId", "").ifEmpty { null }
            // A saved category that no longer exists in the catalogue is dropped, so the filter
            // cannot point at a missing node.
            selectedCategoryId = catId?.takeIf { CategoryCatalog.node(it) != null }
            maxPrice = if (json.isNull("maxPrice")) null else json.optDouble("maxPrice")
            onlyRefurbished = json.optBoolean("onlyRefurbished", false)
            // An unknown or missing rawValue falls back to Newest.
            sortOption = ListingSortOption.entries.find { it.rawValue == json.optString("sortOption") }
                ?: ListingSortOption.Newest
            val favArr = json.optJSONArray("favoriteIds") ?: JSONArray()
            // Entries that are not valid UUIDs are skipped one by one, not rejected as a whole
            // set.
            favoriteIds = (0 until favArr.length())
                .mapNotNull { runCatching { UUID.fromString(favArr.getString(it)) }.getOrNull() }
                .toSet()
            val myArr = json.optJSONArray("myListingIds") ?: JSONArray()
            myListingIds = (0 until myArr.length())
                .mapNotNull { runCatching { UUID.fromString(myArr.getString(it)) }.getOrNull() }
                .toSet()
            // Missing or null values default to true, matching the field's initial value.
            searchHomeCountryOnly = if (json.has("searchHomeCountryOnly") && !json.isNull("searchHomeCountryOnly")) {
                json.optBoolean("searchHomeCountryOnly", true)
            } else {
                true
            }
            isRestoring = false
        } catch (_: Exception) {
            // On a parse error, fields assigned before the failure keep their restored values, and
            // the rest keep their defaults.
            isRestoring = false
        }
    }

    /**
     * Starts with currentUser as the only seller and empty listings and chats; listings come later
     * from the server.
     */
    private fun seed() {
        sellers = listOf(currentUser)
        listings = emptyList()
        conversations = emptyList()
    }
}
