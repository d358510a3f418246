/*
 * Turns an XMLTV stream into per-channel programme lists, keeping only programmes that overlap the
 * coming week. One anonymous SAX handler carries the current programme's channel, times, title and
 * description across callbacks. startElement resets them, characters fills a text buffer while
 * inside title or desc, and endElement commits that text and, on a closing programme tag, filters
 * and stores the entry. Timestamps go through time, which yields epoch seconds.
 */
package pl.calmeto.app

import java.io.InputStream
import java.io.StringReader
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/**
 * Streaming SAX parser for XMLTV EPG.
 *
 * Only the current <title>/<desc> text is buffered, and a Programme is emitted when its
 * closing tag arrives. Programmes are grouped by channel and sorted by start time.
 */
internal object XmlEpg {
    fun parse(
        stream: InputStream,
        now: Long = System.currentTimeMillis() / 1000,
    ): Map<String, List<Programme>> {
        // Insertion order keeps channels in the order they first qualify.
        val byChannel = LinkedHashMap<String, MutableList<Programme>>()
        val factory = SAXParserFactory.newInstance()
        // Each feature is set best-effort, so a parser that rejects one still gets built.
        runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        val parser = factory.newSAXParser()
        val handler = object : DefaultHandler() {
            var channel = ""
            var start = 0L
            var end = 0L
            var title = ""
            var description = ""
            var element = ""
            val text = StringBuilder()

            // Any external entity that is still requested resolves to empty text.
            override fun resolveEntity(publicId: String?, systemId: String?): InputSource = InputSource(StringReader(""))

            override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes) {
                element = qName
                // Clearing here discards text left over from the previous element.
                text.setLength(0)
                if (qName == "programme") {
                    // A missing channel or time becomes empty or 0 and then fails the filter at
                    // the closing tag.
                    channel = attributes.getValue("channel").orEmpty()
                    start = time(attributes.getValue("start"))
                    end = time(attributes.getValue("stop"))
                    title = ""
                    description = ""
                }
            }

            override fun characters(ch: CharArray, start: Int, length: Int) {
                if (element == "title" || element == "desc") {
                    // Cap buffering to avoid pathological descriptions
                    if (text.length < 20_000) text.append(ch, start, length)
                }
            }

            override fun endElement(uri: String?, localName: String?, qName: String) {
                // Only the first non-blank title or desc is kept.
                when (qName) {
                    "title" -> if (title.isBlank()) title = text.toString().trim()
                    "desc" -> if (description.isBlank()) description = text.toString().trim()
                    "programme" -> {
                        // With now = 1000, a programme is kept if it ends after 1000 and starts
                        // before 605800, that is within 604800 seconds (seven days).
                        if (channel.isNotBlank() && title.isNotBlank() && end > now && start < now + 604_800 && end > start) {
                            byChannel.getOrPut(channel) { mutableListOf() }
                                .add(Programme(title, start, end, description))
                        }
                    }
                }
                // Clearing this stops characters that follow a closing tag from being buffered.
                element = ""
            }
        }
        parser.parse(stream, handler)
        return byChannel.mapValues { (_, programmes) -> programmes.sortedBy { it.start } }
    }

    // XMLTV timestamps without an offset are treated as UTC; unparsable values become 0.
    fun time(value: String?): Long = runCatching {
        val raw = (value ?: "").trim()
        // A bare 14-character value gets "+0000" appended so the pattern's offset part matches.
        val normalised = if (raw.length == 14) "$raw +0000" else raw
        OffsetDateTime.parse(normalised, DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z")).toEpochSecond()
    }.getOrDefault(0L)
}
