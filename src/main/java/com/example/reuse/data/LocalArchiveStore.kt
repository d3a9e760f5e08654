/*
 * Keeps chats and listings as JSON files under a folder in the app's private files directory. init
 * sets the root and must run before any other call, because every folder path is built from it on
 * each access. Running conversations are written to chats/. archiveChat moves a conversation into
 * oldchats/ with an archivedAt stamp and deletes the running file, and archiveListing writes
 * listings into oldanzeigen/. The two load methods read the archive folders back as metadata,
 * newest first, and quietly drop any file they cannot parse.
 */
package com.example.reuse.data

import android.content.Context
import com.example.reuse.model.Conversation
import com.example.reuse.model.Listing
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lokales Archiv unter dem files-Verzeichnis der App: laufende Chats (chats/, eine Datei je
 * Konversation), gelöschte Chats (oldchats/), gelöschte Anzeigen (oldanzeigen/) und ein Ordner je
 * Länderordner des Servers (anzeigen/<Land>).
 */
object LocalArchiveStore {
    /**
     * Set only by init. Reading it earlier throws, so each folder getter below fails until init
     * has run.
     */
    private lateinit var root: File

    private val chats get() = File(root, "chats")
    private val oldChats get() = File(root, "oldchats")
    private val oldListings get() = File(root, "oldanzeigen")
    private val countries get() = File(root, "anzeigen")

    fun init(context: Context) {
        root = File(context.applicationContext.filesDir, "reuse")
    }

    fun ensureBaseFolders() {
        listOf(chats, oldChats, oldListings, countries).forEach { it.mkdirs() }
    }

    fun ensureCountryFolders(names: List<String>) {
        // Each name goes through safeName, so two names that differ only in disallowed characters
        // end up in the same folder.
        for (name in names) File(countries, safeName(name)).mkdirs()
    }

    /** Dateiname einer Konversation: Titel, Zeitpunkt (UTC) und ASIN. */
    fun chatFileName(title: String, date: Date, asin: String): String =
        "${safeName(title)}_${stamp(date)}_${safeName(asin)}.json"

    fun saveConversation(conversation: Conversation, listing: Listing?) {
        chats.mkdirs()
        // Writes over any earlier file with the same name, so a conversation keeps one running
        // file as long as its name stays the same.
        File(chats, fileNameOf(conversation)).writeText(conversationJSON(conversation, listing).toString())
    }

    /** Schreibt den Chat ins Archiv und entfernt seine laufende Datei. */
    fun archiveChat(conversation: Conversation, listing: Listing?) {
        oldChats.mkdirs()
        val name = fileNameOf(conversation)
        // archivedAt is required by loadArchivedChats and used there for sorting. A file without
        // it is skipped.
        val json = conversationJSON(conversation, listing).put("archivedAt", Date().time)
        File(oldChats, name).writeText(json.toString())
        // The delete runs only after the archive write. A write that throws stops here and leaves
        // the running copy in place.
        File(chats, name).delete()
    }

    fun archiveListing(listing: Listing, fields: Map<String, Any>) {
        oldListings.mkdirs()
        // fields must hold an "id" string that parses as a UUID, or loadArchivedListings skips
        // this file.
        val json = JSONObject(fields).put("archivedAt", Date().time)
        // The name is the cleaned asin plus the listing id, so archiving the same listing again
        // replaces its earlier file.
        File(oldListings, "${safeName(listing.asin)}_${listing.id}.json").writeText(json.toString())
    }

    /**
     * The required keys are id, listingId and archivedAt. If one is missing or malformed, readAll
     * drops the whole file. Missing text fields become empty strings, and a missing messages array
     * counts as zero. Messages are only counted here, never parsed.
     */
    fun loadArchivedChats(): List<ArchivedChatMeta> = readAll(oldChats) { file, json ->
        ArchivedChatMeta(
            id = UUID.fromString(json.getString("id")),
            listingId = UUID.fromString(json.getString("listingId")),
            listingTitle = json.optString("listingTitle"),
            asin = json.optString("asin"),
            otherUserName = json.optString("otherUserName"),
            archivedAt = Date(json.getLong("archivedAt")),
            fileName = file.name,
            messageCount = json.optJSONArray("messages")?.length() ?: 0,
        )
    }.sortedByDescending { it.archivedAt }

    /**
     * Only id and archivedAt are required. A missing price reads as 0.0.
     */
    fun loadArchivedListings(): List<ArchivedListingMeta> = readAll(oldListings) { file, json ->
        ArchivedListingMeta(
            id = UUID.fromString(json.getString("id")),
            title = json.optString("title"),
            asin = json.optString("asin"),
            country = json.optString("country"),
            price = json.optDouble("price", 0.0),
            currency = json.optString("currency"),
            archivedAt = Date(json.getLong("archivedAt")),
            fileName = file.name,
        )
    }.sortedByDescending { it.archivedAt }

    /**
     * A stored localFileName wins. Only when it is empty is a name built from title, updatedAt and
     * asin.
     */
    private fun fileNameOf(c: Conversation): String =
        c.localFileName.ifEmpty { chatFileName(c.listingTitle, c.updatedAt, c.asin) }

    /**
     * Title and asin come from the listing when one is given, otherwise from the conversation.
     * offerResponse is written as JSON null instead of being left out, so every message has the
     * same keys.
     */
    private fun conversationJSON(c: Conversation, listing: Listing?): JSONObject = JSONObject()
        .put("id", c.id.toString())
        .put("listingId", c.listingId.toString())
        .put("listingTitle", listing?.title ?: c.listingTitle)
        .put("asin", listing?.asin ?: c.asin)
        .put("otherUserName", c.otherUserName)
        .put("updatedAt", c.updatedAt.time)
        .put("messages", JSONArray(c.messages.map { m ->
            JSONObject()
                .put("id", m.id.toString())
                .put("text", m.text)
                .put("sentAt", m.sentAt.time)
                .put("isFromMe", m.isFromMe)
                .put("kind", m.kind.rawValue)
                .put("offerResponse", m.offerResponse?.rawValue ?: JSONObject.NULL)
        }))

    /** Unlesbare Dateien werden übersprungen. */
    private fun <T> readAll(dir: File, parse: (File, JSONObject) -> T): List<T> =
        (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray()).mapNotNull { f ->
            runCatching { parse(f, JSONObject(f.readText())) }.getOrNull()
        }

    /**
     * The fixed UTC zone and US locale give the same stamp on every device. The yyyyMMdd-HHmmss
     * layout sorts in time order as plain text.
     */
    private fun stamp(date: Date): String =
        SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)

    /**
     * Each run of characters other than letters, digits, dot, underscore and hyphen becomes a
     * single underscore, and the result is cut to 60 characters. For example, "  Rad & Helm "
     * trims to "Rad & Helm" and becomes "Rad_Helm". Empty or all-space input gives "_".
     */
    private fun safeName(raw: String): String =
        raw.trim().replace(Regex("[^A-Za-z0-9._-]+"), "_").take(60).ifEmpty { "_" }
}
