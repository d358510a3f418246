/*
 * These are unit tests for JsonScan, which walks JSON from a Reader. obj calls its block once per
 * key, and the block consumes that key's value with array or raw. array passes each element as raw
 * text that JSONObject then parses. end reports whether the input is used up. Robolectric supplies
 * a working org.json.
 */
package pl.calmeto.app

import java.io.StringReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonScanTest {
    @Test
    fun streamsCatalogueItemsAndKeepsBracketsInsideStrings() {
        // The brackets, braces and escaped quotes inside the string values must not change the
        // nesting the scanner tracks.
        val scan = JsonScan(StringReader("""{"live": [ {"name": "TVP [HD] {1}", "num": 1}, {"name": "Polsat \"2\""} ], "count": 2}"""))
        val names = mutableListOf<String>()
        var count = ""
        scan.obj { key ->
            when (key) {
                "live" -> scan.array { names += org.json.JSONObject(it).getString("name") }
                else -> count = scan.raw()
            }
        }
        assertEquals(listOf("TVP [HD] {1}", "Polsat \"2\""), names)
        assertEquals("2", count)
        assertEquals(true, scan.end())
    }

    @Test
    fun refusesTruncatedCatalogueAndOversizedValue() {
        assertThrows(IllegalArgumentException::class.java) { JsonScan(StringReader("""[{"a": 1}""")).array { } }
        // A 40,000-character string against a valueLimit of 100 must throw instead of being read
        // whole.
        assertThrows(IllegalStateException::class.java) { JsonScan(StringReader("\"" + "x".repeat(40_000) + "\""), valueLimit = 100).raw() }
    }
}
