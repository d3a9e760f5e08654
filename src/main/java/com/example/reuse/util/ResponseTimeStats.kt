/*
 * Measures how long the other party in each conversation takes to reply to my messages, and
 * formats that as localized text. averageReplyMinutes pairs messages into reply gaps and averages
 * them; display turns the resulting minutes into a minutes, hours or days string.
 */
package com.example.reuse.util

import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.Conversation
import java.util.Date
import kotlin.math.max
import kotlin.math.roundToInt

object ResponseTimeStats {
    /** Average minutes from my latest message to the other party's next reply, across threads. */
    fun averageReplyMinutes(conversations: List<Conversation>): Double? {
        val samples = mutableListOf<Double>()
        for (c in conversations) {
            var pendingMineAt: Date? = null
            // Messages are taken in time order. A run of my messages keeps only the latest time,
            // and only the first reply after it counts: mine at 10:00 and 10:05, then theirs at
            // 10:08, gives a 180 s gap.
            for (msg in c.messages.sortedBy { it.sentAt }) {
                if (msg.isFromMe) {
                    pendingMineAt = msg.sentAt
                } else {
                    val mine = pendingMineAt
                    if (mine != null) {
                        val dt = (msg.sentAt.time - mine.time) / 1000.0
                        // Only gaps above zero and under 604,800 s (seven days) are kept.
                        if (dt > 0 && dt < 60 * 60 * 24 * 7) samples.add(dt)
                        pendingMineAt = null
                    }
                }
            }
        }
        if (samples.isEmpty()) return null
        var avgSec = 0.0
        for (s in samples) avgSec += s
        avgSec /= samples.size
        // Seconds become minutes rounded to one decimal: samples of 90 s and 150 s average 120 s,
        // giving 2.0.
        return (avgSec / 60.0 * 10).roundToInt() / 10.0
    }

    fun display(minutes: Double?): String {
        if (minutes == null || minutes < 0) return "—"
        if (minutes < 60) {
            val m = max(1, minutes.roundToInt())
            return LocalizationStore.t("response.minutes").replace("%d", m.toString())
        }
        val h = minutes / 60.0
        if (h < 24) {
            val rounded = (h * 10).roundToInt() / 10.0
            // Whole hours print without a decimal, so 120 min gives "2" and 90 min gives "1.5";
            // "%.1f" formats with the default locale.
            val s = if (rounded == kotlin.math.floor(rounded)) rounded.toInt().toString() else "%.1f".format(rounded)
            return LocalizationStore.t("response.hours").replace("%s", s)
        }
        return LocalizationStore.t("response.days").replace("%s", "%.1f".format(h / 24))
    }
}
