/*
 * Reads an M3U playlist line by line, collecting per-channel state (attributes, title, group,
 * headers) from directive lines until a URL line turns it into an entry and resets it. Attribute
 * parsing and URL resolution against the base are shared helpers. Only http/https URLs are kept,
 * each URL once, with unique channel numbers, and parsing fails when no entry results.
 */
package pl.calmeto.app

import java.io.Reader
import java.net.URI
import java.net.URLDecoder

object M3uParser {
    /**
     * Accepts double-quoted, single-quoted or bare values, so tvg-id="a b" yields a b.
     */
    private val attribute = Regex("""([\w-]+)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s]+))""")
    private fun attributes(line: String): Map<String, String> =
        buildMap {
            attribute.findAll(line).forEach {
                // Keys are lowercased, and a repeated key keeps its last value.
                put(it.groupValues[1].lowercase(), it.groups[2]?.value ?: it.groups[3]?.value ?: it.groupValues[4])
            }
        }

    private fun resolve(raw: String, base: String): String {
        val value = raw.trim()
        // If the text or the base is not a valid URI, the trimmed raw text is returned unchanged.
        return runCatching {
            val uri = URI(value)
            if (uri.isAbsolute) uri.toString() else URI(base).resolve(uri).toString()
        }.getOrDefault(value)
    }

    fun parse(reader: Reader, base: String = ""): Playlist {
        val entries = mutableListOf<Entry>()
        val usedNumbers = mutableSetOf<Int>()
        val usedIds = mutableSetOf<String>()
        var info: Map<String, String> = emptyMap(); var name = ""; var group = ""; var epgUrl = ""
        var headers = mutableMapOf<String, String>()
        reader.buffered().forEachLine { raw ->
            val line = raw.trim().removePrefix("\uFEFF")
            when {
                line.startsWith("#EXTM3U", true) -> {
                    val attrs = attributes(line)
                    // Only the first URL of a comma-separated list is used, and a later #EXTM3U
                    // line overwrites it.
                    epgUrl = (attrs["x-tvg-url"] ?: attrs["url-tvg"] ?: "").substringBefore(',').takeIf(String::isNotBlank)?.let { resolve(it, base) }.orEmpty()
                }
                line.startsWith("#EXTINF:", true) -> {
                    info = attributes(line)
                    // The title follows the first comma that is not inside quotes.
                    var quote: Char? = null; var comma = -1
                    for (i in line.indices) {
                        val ch = line[i]
                        // A quote opens only when none is open and closes only on the same kind,
                        // so an apostrophe inside double quotes is ignored.
                        if (ch == '"' || ch == '\'') quote = if (quote == null) ch else if (quote == ch) null else quote
                        if (ch == ',' && quote == null) { comma = i; break }
                    }
                    // For #EXTINF:-1 tvg-name="A,B",News the comma inside quotes is skipped and
                    // the title is News.
                    name = if (comma >= 0) line.substring(comma + 1).trim() else info["tvg-name"].orEmpty()
                    // Headers are cleared here, so options placed before this #EXTINF are dropped.
                    group = info["group-title"].orEmpty(); headers = mutableMapOf()
                }
                line.startsWith("#EXTGRP:", true) -> group = line.substringAfter(':').trim()
                line.startsWith("#EXTVLCOPT:http-user-agent=", true) -> headers["User-Agent"] = line.substringAfter('=')
                line.startsWith("#EXTVLCOPT:http-referrer=", true) -> headers["Referer"] = line.substringAfter('=')
                line.isBlank() || line.startsWith('#') -> Unit
                else -> {
                    val url = resolve(line.substringBefore('|'), base)
                    // For s.m3u8|User-Agent=Foo%20Bar the decoded header User-Agent is Foo Bar,
                    // and the key keeps its original casing.
                    if ('|' in line) line.substringAfter('|').split('&').forEach { p ->
                        val k = p.substringBefore('=')
                        val v = runCatching { URLDecoder.decode(p.substringAfter('=', ""), "UTF-8") }.getOrDefault("")
                        if (k.lowercase() in setOf("user-agent", "referer", "origin")) headers[k] = v
                    }
                    if (url.startsWith("http://", true) || url.startsWith("https://", true)) {
                        val id = stableId(url)
                        // A repeated URL gives the same id and is skipped.
                        if (usedIds.add(id)) {
                            val wanted = (info["tvg-chno"] ?: info["channel-number"])?.toIntOrNull()?.takeIf { it > 0 && it !in usedNumbers }
                            // With numbers 1 and 3 used and two entries, the search starts at 3
                            // and picks 4.
                            val number = wanted ?: generateSequence(entries.size + 1) { it + 1 }.first { it !in usedNumbers }
                            usedNumbers += number
                            entries += Entry(id, name.ifBlank { "Kanał $number" }, url = url, group = group.ifBlank { "Telewizja" }, number = number, epgId = info["tvg-id"].orEmpty(), poster = info["tvg-logo"].orEmpty(), headers = headers.toMap())
                        }
                    }
                    // Runs after every URL line, including skipped or non-HTTP ones.
                    info = emptyMap(); name = ""; group = ""; headers = mutableMapOf()
                }
            }
        }
        require(entries.isNotEmpty()) { "Lista nie zawiera kanałów HTTP/HTTPS. Sprawdź plik lub adres M3U." }
        return Playlist(entries, epgUrl)
    }
}
