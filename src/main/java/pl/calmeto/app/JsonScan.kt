/*
 * Reads JSON incrementally from a Reader through a fixed buffer, so callers walk a large document
 * value by value. raw returns the exact text of the next value, and string decodes it with
 * JSONTokener. array and obj drive callbacks while consuming separators and brackets. Each obj
 * callback gets a key after its colon and must consume that field's value itself, or the following
 * ',' or '}' check fails.
 */
package pl.calmeto.app

import java.io.Reader
import org.json.JSONTokener

class JsonScan(
    private val reader: Reader,
    private val valueLimit: Int = 4096 * 1024,
) {
    private val buffer = CharArray(16 * 1024)
    private var pos = 0
    private var len = 0

    /**
     * Refills only when the buffer is spent; a read returning -1 or 0 marks the end by setting len
     * to 0.
     */
    private fun fill(): Boolean {
        if (pos < len) return true
        len = reader.read(buffer)
        pos = 0
        if (len <= 0) { len = 0; return false }
        return true
    }

    private fun skip() {
        while (fill() && buffer[pos].isWhitespace()) pos++
    }

    fun peek(): Char { skip(); if (!fill()) throw IllegalArgumentException("Nieoczekiwany koniec katalogu."); return buffer[pos] }
    private fun take(): Char { val c = peek(); pos++; return c }
    fun expect(c: Char) { val got = take(); require(got == c) { "Oczekiwano '$c', jest '$got'." } }
    fun end(): Boolean { skip(); return !fill() }

    fun raw(): String {
        val out = StringBuilder()
        when (peek()) {
            '{', '[', '"' -> {
                var depth = 0; var quoted = false; var escaped = false
                // Depth and quote state persist across refills, so a value may span buffer chunks.
                // A bracket inside quotes is ignored: for example, [1,"]"] ends only at the last
                // ].
                s@ while (fill()) {
                    val start = pos; var done = false
                    while (pos < len && !done) {
                        val c = buffer[pos++]
                        if (quoted) {
                            if (escaped) escaped = false
                            else if (c == '\\') escaped = true
                            else if (c == '"') { quoted = false; if (depth == 0) done = true }
                            continue
                        }
                        when (c) {
                            '"' -> quoted = true
                            '{', '[' -> depth++
                            '}', ']' -> if (--depth == 0) done = true
                        }
                    }
                    out.append(buffer, start, pos - start)
                    // The limit is checked after each chunk, so the text can exceed valueLimit by
                    // up to one buffer before this throws.
                    if (out.length > valueLimit) throw IllegalStateException("Pozycja katalogu przekracza limit.")
                    if (done) return out.toString()
                }
                throw IllegalArgumentException("Nieoczekiwany koniec katalogu.")
            }
            else -> {
                while (fill()) {
                    val c = buffer[pos]
                    if (c == ',' || c == '}' || c == ']' || c.isWhitespace()) break
                    out.append(buffer[pos++])
                }
            }
        }
        require(out.isNotEmpty()) { "Pusta wartość w katalogu." }
        return out.toString()
    }

    fun string(): String = (JSONTokener(raw()).nextValue() as? String)
        ?: throw IllegalArgumentException("Oczekiwano tekstu.")

    fun array(item: (String) -> Unit) {
        expect('[')
        // peek already skipped whitespace and loaded the buffer, so pos points at the bracket
        // here.
        if (peek() == ']') { pos++; return }
        while (true) {
            item(raw())
            when (take()) { ',' -> continue; ']' -> return; else -> throw IllegalArgumentException("Uszkodzona tablica katalogu.") }
        }
    }

    fun obj(field: (String) -> Unit) {
        expect('{')
        if (peek() == '}') { pos++; return }
        while (true) {
            val key = string()
            expect(':')
            field(key)
            when (take()) { ',' -> continue; '}' -> return; else -> throw IllegalArgumentException("Uszkodzony obiekt katalogu.") }
        }
    }
}
