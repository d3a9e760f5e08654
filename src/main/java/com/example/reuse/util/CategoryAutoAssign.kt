/*
 * Picks a catalog category id for free text such as a listing title, written in German, English or
 * Spanish. The input is normalized to lowercase text without accents, then a fixed keyword rule
 * set for travel, notebooks, PCs and PC accessories is tried, and a rule hit returns at once.
 * Otherwise each leaf of CategoryCatalog is scored by substring hits on its name, its id segments
 * and their synonyms, and the best leaf wins if it reaches 4 points. Nothing is cached, so leaves
 * are collected and keywords normalized again on each call.
 */
package com.example.reuse.util

import com.example.reuse.model.CategoryCatalog
import com.example.reuse.model.CategoryNode
import java.text.Normalizer
import java.util.Locale

object CategoryAutoAssign {
    fun bestCategoryId(forText: String): String? {
        val q = normalize(forText)
        // Empty or one-character input returns null before any rule or scoring runs.
        if (q.length < 2) return null

        // A rule hit skips scoring entirely; a null from the rules falls through to the leaf
        // scoring below.
        ruleBasedMatch(q)?.let { return it }

        var best: String? = null
        var bestScore = 0
        for (node in allLeaves()) {
            val s = score(q, node)
            // Because the comparison is strict, a tie keeps the leaf found first in allLeaves'
            // depth-first order.
            if (s > bestScore) {
                bestScore = s
                best = node.id
            }
        }
        // The threshold of 4 means one name-token hit (+3) or one id-token hit (+2) alone is not
        // enough. Two hits are needed, or a whole-name match (+8).
        return if (bestScore >= 4) best else null
    }

    private fun ruleBasedMatch(q: String): String? {
        // Keys are plain substrings, so a key also matches inside a longer word, for example
        // "tour" inside "tours".
        if (containsAny(q, listOf("reise", "reisen", "urlaub", "flug", "fluege", "fluge", "hotel", "ticket", "konzert", "festival", "event", "veranstaltung", "kreuzfahrt", "ferienwohnung", "campingplatz", "hostel", "airbnb", "backpack", "travel", "trip", "vacation", "holiday", "flight", "flights", "airfare", "concert", "cruise", "tour", "getaway", "hostel", "resort", "booking", "event ticket", "festival ticket", "weekend trip", "viaje", "viajes", "vacaciones", "vuelo", "vuelos", "billete", "boleto", "concierto", "crucero", "alojamiento", "hospedaje", "excursion", "excursión", "evento", "entrada concierto", "paquete turistico", "paquete turístico"))) {
            // The travel leaf is used when the catalog has it; otherwise the service-travel id is
            // returned.
            return if (CategoryCatalog.node("freizeit.reise-event") != null) "freizeit.reise-event" else "dienstleistungen.dienst-reise"
        }

        // Notebooks are checked before PCs, so "gaming laptop rtx" ends here and never reaches the
        // PC rules.
        if (containsAny(q, listOf("notebook", "laptop", "macbook", "chromebook", "ultrabook", "portatil", "portátil", "ordenador portatil", "ordenador portátil"))) return "elektronik.notebooks"

        // Without any PC hint only accessories are assigned
        val looksLikePc = containsAny(q, listOf("gaming pc", "gamingpc", "desktop", "tower", "rechner", "computer",
                "arbeitsspeicher", "grafikkarte", "mainboard", "prozessor", "festplatte",
                "pc ", " pc", "pc-", "pc/", "desktop pc", "gaming computer", "graphics card",
                "motherboard", "processor", "hard drive", "harddisk", "power supply",
                "ordenador", "computadora", "pc gamer", "tarjeta grafica", "tarjeta gráfica",
                "placa base", "procesador", "disco duro", "memoria ram", "torre pc")) ||
            q == "pc" || q.startsWith("pc ") || q.endsWith(" pc") ||
            q.contains(" ram ") || q.contains("rtx") || q.contains("gtx") ||
            q.contains("ryzen") || q.contains("ssd")
        // Without a PC hint, only an accessory keyword leads to a rule result. Null hands the text
        // to scoring.
        if (!looksLikePc) {
            if (containsAny(q, accessoryKeys)) {
                return bestPCAccessory(q) ?: "elektronik.pc-zubehoer.15"
            }
            return null
        }

        // Even with a PC hint, an accessory keyword wins, e.g. "pc monitor" returns
        // elektronik.pc-zubehoer.7 rather than elektronik.pcs.
        if (containsAny(q, accessoryKeys)) {
            return bestPCAccessory(q) ?: "elektronik.pc-zubehoer.15"
        }

        // Component words pick a specific accessory id. If none of the mapping's keywords hit, the
        // parent elektronik.pc-zubehoer id is used.
        if (containsAny(q, listOf("arbeitsspeicher", "ram", "grafikkarte", "graphics", "mainboard", "motherboard", "prozessor", "processor", "cpu", "ssd", "festplatte", "hard drive", "disco duro", "tarjeta"))) {
            return bestPCAccessory(q) ?: "elektronik.pc-zubehoer"
        }

        // A PC hint with no accessory or component word is taken as a whole computer, e.g. "gaming
        // pc mit rtx" returns elektronik.pcs.
        return "elektronik.pcs"
    }

    /**
     * Entries are checked in list order and the first hit wins, so "monitor kabel" returns .5
     * (cable) before .7 (monitor) is reached.
     */
    private fun bestPCAccessory(q: String): String? {
        val mapping = listOf(
            "elektronik.pc-zubehoer.1" to listOf("drucker", "scanner", "printer", "impresora"),
            "elektronik.pc-zubehoer.2" to listOf("festplatte", "ssd", "hdd", "laufwerk", "hard drive", "harddisk", "disco duro"),
            "elektronik.pc-zubehoer.3" to listOf("gehaeuse", "gehause", "gehäuse", "case", "caja pc", "torre"),
            "elektronik.pc-zubehoer.4" to listOf("grafikkarte", "graphics card", "rtx", "gtx", "radeon", "tarjeta grafica", "tarjeta gráfica"),
            "elektronik.pc-zubehoer.5" to listOf("kabel", "adapter", "cable"),
            "elektronik.pc-zubehoer.6" to listOf("mainboard", "motherboard", "placa base"),
            "elektronik.pc-zubehoer.7" to listOf("monitor", "bildschirm", "display", "screen", "pantalla"),
            "elektronik.pc-zubehoer.10" to listOf("prozessor", "processor", "cpu", "ryzen", "procesador"),
            "elektronik.pc-zubehoer.12" to listOf("arbeitsspeicher", "ram", "memory", "memoria"),
            "elektronik.pc-zubehoer.14" to listOf("tastatur", "maus", "keyboard", "mouse", "teclado", "raton", "ratón"),
        )
        for ((id, kws) in mapping) {
            if (containsAny(q, kws)) return id
        }
        return null
    }

    /**
     * For example, query "bike fahrrad" against a leaf named "Fahrrad" scores 8 for the whole
     * name, 3 for the token "fahrrad" and 3 for its synonym "bike", giving 14 before any id
     * points.
     */
    private fun score(query: String, category: CategoryNode): Int {
        var s = 0
        val name = normalize(category.name)
        // Names shorter than 3 characters get no whole-name bonus.
        if (query.contains(name) && name.length >= 3) s += 8

        for (word in name.split(" ")) {
            // Only the characters &, /, comma and hyphen are trimmed, and only at the ends of a
            // word.
            val token = word.trim { it in "&/,-" }
            if (token.length < 3) continue
            if (query.contains(token)) s += 3
            for (syn in synonyms(token)) {
                if (query.contains(syn)) s += 3
            }
        }

        // Id segments are split at dots, and their hyphens become spaces. Tokens under 4 letters
        // are skipped, so "pc" in "pc-zubehoer" earns nothing while "zubehoer" can earn 2.
        for (part in category.id.split(".")) {
            val p = part.replace("-", " ")
            for (token in p.split(" ")) {
                if (token.length < 4) continue
                if (query.contains(token)) s += 2
                for (syn in synonyms(token)) {
                    if (query.contains(syn)) s += 2
                }
            }
        }
        return s
    }

    /**
     * Tokens arrive already normalized, so the keys use ae, oe and ue spellings such as
     * "kuehlschrank"; an unknown token yields no synonyms.
     */
    private fun synonyms(forToken: String): List<String> {
        val t = forToken.lowercase(Locale.getDefault())
        return when (t) {
            "auto" -> listOf("car", "cars", "coche", "autos")
            "autos" -> listOf("cars", "coches", "vehicle", "vehiculo")
            "fahrrad" -> listOf("bike", "bicycle", "bicicleta")
            "fahrraeder" -> listOf("bikes", "bicycles", "bicicletas")
            "motorrad" -> listOf("motorcycle", "moto", "motocicleta")
            "boot" -> listOf("boat", "barco")
            "elektronik" -> listOf("electronics", "electronica", "electrónica")
            "handy" -> listOf("phone", "smartphone", "movil", "móvil", "celular")
            "kamera" -> listOf("camera", "camara", "cámara")
            "fernseher" -> listOf("tv", "television", "televisor")
            "waschmaschine" -> listOf("washing machine", "lavadora")
            "kuehlschrank" -> listOf("fridge", "refrigerator", "nevera", "frigorifico")
            "mode" -> listOf("fashion", "moda", "clothing", "ropa")
            "kleidung" -> listOf("clothes", "clothing", "ropa")
            "schuhe" -> listOf("shoes", "zapatos")
            "moebel" -> listOf("furniture", "muebles")
            "garten" -> listOf("garden", "jardin", "jardín")
            "spielzeug" -> listOf("toy", "toys", "juguete", "juguetes")
            "buch" -> listOf("book", "libro")
            "buecher" -> listOf("books", "libros")
            "musik" -> listOf("music", "musica", "música")
            "film" -> listOf("movie", "movies", "pelicula", "película")
            "sport" -> listOf("sports", "deporte", "deportes")
            "reise" -> listOf("travel", "viaje", "trip", "vacation")
            "haus" -> listOf("house", "home", "casa")
            "wohnung" -> listOf("apartment", "flat", "piso", "apartamento")
            "kind" -> listOf("child", "kids", "nino", "niño", "bebe", "bebé")
            "baby" -> listOf("bebe", "bebé", "infant")
            "tier" -> listOf("animal", "pet", "mascota")
            "hund" -> listOf("dog", "perro")
            "katze" -> listOf("cat", "gato")
            "pc" -> listOf("computer", "ordenador", "computadora")
            "notebook" -> listOf("laptop", "portatil", "portátil")
            else -> emptyList()
        }
    }

    /**
     * Collects only leaves, depth-first from CategoryCatalog.roots; inner nodes are descended into
     * but never scored.
     */
    private fun allLeaves(): List<CategoryNode> {
        val out = mutableListOf<CategoryNode>()
        fun walk(nodes: List<CategoryNode>) {
            for (n in nodes) {
                if (n.isLeaf) out.add(n) else walk(n.children)
            }
        }
        walk(CategoryCatalog.roots)
        return out
    }

    // Accessory keywords used to detect peripherals/cables/adapters
    private val accessoryKeys = listOf(
        // German
        "maus", "tastatur", "monitor", "bildschirm", "drucker", "scanner", "kabel", "adapter", "gehaeuse", "gehause", "gehäuse",
        // English
        "mouse", "keyboard", "printer", "display", "screen", "cable", "case",
        // Spanish
        "raton", "ratón", "teclado", "impresora", "pantalla", "cable", "caja pc"
    )

    private fun normalize(s: String): String {
        // German umlauts become ae/oe/ue first, as in the ids ("kuehlschrank"); NFD would
        // otherwise strip them to plain vowels.
        val lower = s.lowercase(Locale.getDefault()).replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
        // NFD splits accented letters into a base letter plus combining marks, and the \p{Mn}
        // removal drops the marks, so "portátil" becomes "portatil".
        return Normalizer.normalize(lower, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
    }

    private fun containsAny(q: String, keys: List<String>): Boolean {
        if (keys.isEmpty()) return false
        // Each key is normalized before the check, so "gehäuse" is matched as "gehaeuse" against
        // the already normalized query.
        return keys.any { q.contains(normalize(it)) }
    }
}
