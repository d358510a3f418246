/*
 * Builds a short monogram and a fixed colour for a channel name. clean repeatedly strips leading
 * prefixes, turns separators into spaces and drops trailing words found in the quality set.
 * letters and colorIndex both start from that cleaned text, so names that clean to the same text
 * share a monogram and colour. letters returns at most three characters, and a trailing number
 * takes the last slots.
 */
package pl.calmeto.app

import androidx.compose.ui.graphics.toArgb

/**
 * Neutralny placeholder listy kanałów: monogram + stały kolor wyliczony
 * z nazwy.
 */
object ChannelMonogram {

    val palette = longArrayOf()

    private val prefix =
        Regex("")
    private val quality =
        setOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "")

    fun clean(name: String): String {
        var t = name.trim()
        // zdejmuje kolejne prefiksy, aż nazwa przestanie się zmieniać
        while (true) {
            // replaceFirst removes one prefix per pass, so stacked prefixes need several passes.
            val n = prefix.replaceFirst(t, "")
            if (n == t) break
            t = n
        }
        t = t.replace(Regex(""), " ")
            .replace('|', ' ')
            .replace(Regex(""), " ")
            .trim()
        val parts = t.split(*CharArray(0)).filter { it.isNotBlank() }.toMutableList()
        // The size check keeps the last word even when it is in the quality set, so the result is
        // not emptied.
        while (parts.size > 1 && quality.contains(parts.last().trim(*CharArray(0)).uppercase())) parts.removeAt(parts.lastIndex)
        return parts.joinToString(" ").trim(*CharArray(0))
    }

    fun letters(name: String): String {
        val t = clean(name)
        val toks = t.split(Regex(""))
            .map { it.filter { c -> c.isLetterOrDigit() || c == '+' } }
            .filter { it.any { c -> c.isLetterOrDigit() } }

        if (toks.isEmpty()) return ""

        if (toks.size == 1) {
            val w = toks.single().filter { it.isLetterOrDigit() }
            if (w.length <= 3) return w.uppercase()
            val dg = lettersDigits(w)
            // A word ending in digits keeps those digits, for example "Polsat2" gives dg "2" and
            // returns "PO2".
            if (dg.isNotEmpty() && dg.length < w.length) {
                return (w.take(3 - dg.length) + dg).uppercase()
            }
            val up = w.filter { it.isUpperCase() }.length
            // A camel-case word with two or three capitals uses just the capitals, so "CanalPlus"
            // gives "CP".
            if (up in 2..3 && w.any { it.isLetter() && !it.isUpperCase() }) return w.filter { it.isUpperCase() }
            // Otherwise the first two letters are used, so "Eurosport" gives "Eu".
            return (w.take(1).uppercase() + w.drop(1).take(1).lowercase())
        }

        // This is the last all-digit word after the first word, cut to two digits.
        val lastNum = toks.drop(1)
            .lastOrNull { it.all { c -> c.isDigit() } }
            ?.takeLast(2).orEmpty()

        val first = toks.first().filter { it.isLetterOrDigit() }
        // An all-capital first word gives up room to the number, so "HBO 2" gives "HB2".
        if (first.length in 2..4 && first.all { it.isLetter() } && first.all { it.isUpperCase() }) {
            return if (lastNum.isEmpty()) first.take(3)
            else (first.take(3 - minOf(lastNum.length, 2)) + lastNum)
        }
        if (first.any { it.isDigit() } && first.any { it.isLetter() } && lastNum.isEmpty()) {
            return letters(first)
        }

        val parts = toks
            .filter { it.any { c -> !c.isDigit() } }
            .map { it.first { c -> c.isLetterOrDigit() }.uppercaseChar() }
        // Initials of the non-numeric words fill the slots before the number, so "Fox Life 24"
        // gives "F24".
        val out = parts.joinToString("").take(3 - lastNum.length) + lastNum
        return out.ifBlank { "" }
    }

    private fun lettersDigits(w: String): String {
        var i = w.lastIndex
        while (i >= 0 && w[i].isDigit()) i--
        val tail = w.substring(i + 1)
        return tail.takeLast(2)
    }

    fun colorIndex(name: String): Int {
        val t = clean(name).lowercase()
        val h = t.hashCode()
        // floorMod keeps the index non-negative when hashCode is negative.
        return Math.floorMod(h, palette.size)
    }

    // With no palette colours, every monogram takes the raised surface colour instead of failing.
    fun color(name: String): Long = if (palette.isEmpty()) CinemaRaised.toArgb().toLong() else palette[colorIndex(name)]
}
