/*
 * Checks two helpers with fixed inputs: the wording that PresenceFormatter.chatStatus gives for
 * typing, online and last-seen, and the signal bars and reconnect state that
 * CallNetworkUiState.fromPing derives from a ping.
 */
package online.ralvafen.deep

import online.ralvafen.deep.call.CallNetworkUiState
import online.ralvafen.deep.ui.util.PresenceFormatter
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Instant
import java.time.ZoneOffset

class RulesTest {
    @Test
    fun presenceWording() {
        val utc = ZoneOffset.UTC
        assertEquals("печатает", PresenceFormatter.chatStatus(false, null, true, utc))
        assertEquals("в сети", PresenceFormatter.chatStatus(true, null, false, utc))
        // A last-seen value that is not an instant, such as "вчера", falls back to the plain
        // offline wording.
        assertEquals("не в сети", PresenceFormatter.chatStatus(false, "вчера", false, utc))
        assertEquals("был(а) 03.02 в 04:05", PresenceFormatter.chatStatus(false, "2021-02-03T04:05:06Z", false, utc))
        val now = Instant.now().atOffset(utc)
        // An instant from the current day keeps only hour and minute, whereas the older date above
        // also shows day and month.
        assertEquals("был(а) в %02d:%02d".format(now.hour, now.minute), PresenceFormatter.chatStatus(false, now.toInstant().toString(), false, utc))
    }

    @Test
    fun networkBarsFromPing() {
        assertEquals(listOf(4, 3, 2, 1), listOf(20L, 200L, 450L, 900L).map { CallNetworkUiState.fromPing(it).bars })
        assertEquals(CallNetworkUiState(0, true, "Переподключение…", null), CallNetworkUiState.fromPing(null))
    }
}
