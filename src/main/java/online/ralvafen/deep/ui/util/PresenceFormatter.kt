/*
 * Turns peer presence into the Russian status line of the chat header: typing, online, or last
 * seen in the given time zone.
 */
package online.ralvafen.deep.ui.util

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object PresenceFormatter {
    /** Typing wins over online; offline shows the last-seen time (with the date unless it is today). */
    fun chatStatus(online: Boolean, lastSeenAt: String?, typing: Boolean, zone: ZoneId = ZoneId.systemDefault()): String {
        if (typing) return "печатает"
        if (online) return "в сети"
        // A missing or unparseable timestamp gives the plain offline text.
        val seen = lastSeenAt?.let { runCatching { Instant.parse(it).atZone(zone) }.getOrNull() } ?: return "не в сети"
        val time = seen.format(DateTimeFormatter.ofPattern("HH:mm"))
        // A time seen today in that zone shows only the time, for example 09:05. An earlier day
        // adds the day and month before it.
        return if (seen.toLocalDate() == LocalDate.now(zone)) "был(а) в $time"
        else "был(а) ${seen.format(DateTimeFormatter.ofPattern("dd.MM"))} в $time"
    }
}
