/*
 * Checks the rules behind the server list, panel ban notices and the server detail, all as pure
 * function calls on literal data. The server list must put the worst state first or sort by
 * silence. PanelBanFilter picks new panel bans and moves its cursor. formatMetricValue adds units,
 * and the JSON helpers read disk and service data from arrays, objects or null.
 */
package eu.welbevan.ispconfig.data

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Regeln, auf denen Server-Liste, Detail und Hintergrundprüfung ruhen. */
class ServerRegelnTest {

    /**
     * The name's hash code gives each test server a distinct id. The other constructor values are
     * fixed; per the comment below, a null minuten means never seen.
     */
    private fun server(name: String, state: String, online: Boolean, minuten: Int? = null) =
        ServerState(name.hashCode(), 1, name, 1, null, minuten, if (online) 1 else 0, state)

    @Test
    fun serverListeSortiertSchlimmsteUndStilleZuerst() {
        val liste = listOf(
            server("e", "ok", true, 1),
            server("a", "warning", true, 2),
            server("d", "ok", false, 30),
            server("c", "warning", false, null),
            server("b", "critical", true, 3),
        )
        // Only the sort choice is set, so no search narrows the list; the result is reduced to
        // hostnames.
        fun namen(sortierung: String?) = Listen.anwenden(
            liste, ListenWahl(sortierung = sortierung), ServerListe::suchtexte, ServerListe.sortierungen,
        ).map { it.hostname }
        // By default the critical server comes first, then the warnings, then ok. Within one state
        // the offline server comes first: c before a, and d before e.
        assertEquals(listOf("b", "c", "a", "d", "e"), namen(null))
        // Never seen counts as silent the longest.
        assertEquals(listOf("c", "d", "b", "a", "e"), namen("still"))
    }

    @Test
    fun panelBanFilterFuehrtDenCursor() {
        // The id also forms the last octet of the IP; by default an event is a ban in the panel
        // jail.
        fun ev(id: String, jail: String = PanelBanFilter.PANEL_JAIL, action: String = "banned") =
            SecurityEvent(id, "1", "h", "2026-01-01 10:00", "10.0.0.$id", jail, action)
        val alt = listOf(ev("5"), ev("7", jail = "sshd"))
        // First run: nothing reported, the cursor jumps to the newest id.
        assertEquals(PanelBanFilter.Result(emptyList(), 7), PanelBanFilter.evaluate(alt, 0))
        val neu = alt + listOf(ev("10"), ev("8"), ev("9", jail = "sshd"), ev("11", action = "unbanned"), ev("x"))
        val r = PanelBanFilter.evaluate(neu, 7)
        // Above cursor 7, 9 is sshd, 11 is an unban and "x" is not a number, so only 8 and 10
        // remain. They come back in ascending id order although 10 was listed first.
        assertEquals(listOf("8", "10"), r.newBans.map { it.id })
        // The cursor moves to 11 even though 11 is an unban, so that event is not looked at again.
        assertEquals(11L, r.cursor)
        // Older ids only: the cursor stays.
        assertEquals(PanelBanFilter.Result(emptyList(), 11), PanelBanFilter.evaluate(alt, 11))
    }

    @Test
    fun metrikwerteMitEinheiten() {
        // Memory values are bytes with 1024 steps: 3221225472 = 3 × 1024³ gives 3 GB, and 1536 ×
        // 1024 gives 1,5 MB.
        assertEquals("3 GB", formatMetricValue("used_memory", "3221225472"))
        assertEquals("1,5 MB", formatMetricValue("free_memory", "${1536 * 1024}"))
        assertEquals("512 B", formatMetricValue("free_memory", "512"))
        // ram_total and ram_used are read as megabytes, so 2048 becomes 2 GB.
        assertEquals("2 GB", formatMetricValue("ram_total", "2048"))
        assertEquals("512 MB", formatMetricValue("ram_used", "512"))
        assertEquals("42,5 %", formatMetricValue("ram_used_percent", "42.5"))
        // 172800 s is exactly 2 days. 100000 s is about 27.8 hours and shows as 28 Std, so hours
        // are rounded, not cut off.
        assertEquals("2 Tage", formatMetricValue("uptime_seconds", "172800"))
        assertEquals("28 Std", formatMetricValue("uptime_seconds", "100000"))
        assertEquals("10 min", formatMetricValue("uptime_seconds", "600"))
        // Load is rounded to two decimals with a comma; text that is not a number passes through.
        assertEquals("3,14", formatMetricValue("load_1", "3.14159"))
        assertEquals("n/a", formatMetricValue("load_1", "n/a"))
    }

    @Test
    fun plattenUndDiensteAusArrayObjektUndNull() {
        val zeile = """{"fs":"/dev/sda1","size":"20G","used":"9G","available":"11G","percent":"45%","mounted":"/"}"""
        val ohneMount = """{"fs":"tmpfs","size":"1G","used":"0","available":"1G","percent":"0%"}"""
        val alsArray = Json.parseToJsonElement("[$zeile, $ohneMount]").asDiskUsage()
        // The row without "mounted" is dropped, and percentValue reads "45%" as 45.
        assertEquals(listOf(DiskUsage("/dev/sda1", "20G", "9G", "11G", "45%", "/")), alsArray)
        assertEquals(45, alsArray.single().percentValue)
        // An object keyed by index gives the same list as the array.
        assertEquals(alsArray, Json.parseToJsonElement("""{"0": $zeile, "1": $ohneMount}""").asDiskUsage())
        assertTrue(null.asDiskUsage().isEmpty())

        val dienste = Json.parseToJsonElement("""{"webserver":1,"mailserver":0,"dns":-1,"x":"?"}""").asServices()
        // Only numeric service values are kept, sorted by name; "x" with "?" falls out.
        assertEquals(
            listOf(ServiceState("dns", -1), ServiceState("mailserver", 0), ServiceState("webserver", 1)),
            dienste,
        )
        // An array of bare numbers has no service names and gives an empty list.
        assertTrue(Json.parseToJsonElement("[1, 0]").asServices().isEmpty())
        assertTrue(null.asServices().isEmpty())
    }
}
