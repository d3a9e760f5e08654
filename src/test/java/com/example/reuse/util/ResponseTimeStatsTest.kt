/*
 * Checks how ResponseTimeStats turns conversations into an average reply time in minutes, and how
 * display formats that average in the current app language. Messages are placed at whole seconds
 * after a fixed instant, so the gaps in these tests are exact.
 */
package com.example.reuse.util

import com.example.reuse.l10n.AppLanguage
import com.example.reuse.l10n.LocalizationStore
import com.example.reuse.model.ChatMessage
import com.example.reuse.model.Conversation
import java.util.Date
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResponseTimeStatsTest {
    private val t0 = 1_700_000_000_000L
    private fun msg(atSeconds: Long, mine: Boolean) = ChatMessage(text = "m", sentAt = Date(t0 + atSeconds * 1000), isFromMe = mine)
    private fun thread(vararg messages: ChatMessage) =
        Conversation(listingId = UUID.randomUUID(), otherUserName = "o", lastMessage = "", updatedAt = Date(t0), unreadCount = 0, messages = messages.toList())

    @Test
    fun averageCountsFirstReplyAfterMyLastMessage() {
        val week = 7 * 24 * 3600L
        val avg = ResponseTimeStats.averageReplyMinutes(
            listOf(
                // 120 s from my second message; the later reply is not counted again.
                thread(msg(0, true), msg(60, true), msg(180, false), msg(4000, false)),
                // Out of order in the list: still 600 s. A reply after a week or more is dropped.
                thread(msg(700, false), msg(100, true), msg(10_000, true), msg(10_000 + week, false)),
                // Their message first, no reply by me: no sample.
                thread(msg(0, false), msg(50, true)),
            )
        )
        // Thread one gives 120 s (2 min), thread two gives 600 s (10 min) once sorted, and thread
        // three gives nothing, so (2 + 10) / 2 = 6.0.
        assertEquals(6.0, avg!!, 0.0)
        // 754 s is 12.566 min, which the result shows rounded to 12.6.
        assertEquals(12.6, ResponseTimeStats.averageReplyMinutes(listOf(thread(msg(0, true), msg(754, false))))!!, 0.0)
        // A reply at the same instant as my message gives no sample, so the average is null.
        assertNull(ResponseTimeStats.averageReplyMinutes(listOf(thread(msg(0, true), msg(0, false)))))
    }

    @Test
    fun displayPicksMinutesHoursOrDays() {
        assertEquals("—", ResponseTimeStats.display(null))
        assertEquals("—", ResponseTimeStats.display(-1.0))
        // Values under one minute still show as one minute. The German labels are checked before
        // the language is switched.
        assertEquals("~1 Min.", ResponseTimeStats.display(0.2))
        assertEquals("~59 Min.", ResponseTimeStats.display(59.4))
        assertEquals("~2 Std.", ResponseTimeStats.display(120.0))
        LocalizationStore.applyLanguage(AppLanguage.En)
        assertEquals("~1.5 h", ResponseTimeStats.display(90.0))
        // 36 hours is shown in days: 2160 min / 1440 = 1.5.
        assertEquals("~1.5 days", ResponseTimeStats.display(36 * 60.0))
    }
}
