/*
 * Writes and reads an encrypted binary snapshot of the library's rows for each section, together
 * with their title groupings. save runs on the background runner and waits for title grouping in
 * each section. If the stamp is still current, it writes a plain header holding a wrapped random
 * AES key to a temp file, streams the payload through Output into authenticated GCM chunks, syncs
 * the file and atomically moves it over the target. read parses the same header and unwraps the
 * key, and Chunks decrypts the frames in order while Input decodes the payload. Output and Input
 * keep parallel string and list tables, so the field order on both sides must match exactly.
 */
package pl.calmeto.app

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.EnumMap
import java.util.IdentityHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Binarny zapis biblioteki do szybkiego startu.
 *
 * Najważniejsze cechy:
 * - nagłówek z kluczem opakowanym przez [CatalogSeal], dalej strumień AES/GCM
 *   dzielony na porcje, każda z własnym IV i AAD (numer porcji, znacznik końca);
 * - liczby zapisywane jako zigzag o zmiennej długości;
 * - powtarzające się stringi i listy stringów idą jako odwołania do wcześniej zapisanych;
 * - URL-e zapisywane jako prefiks ścieżki (do ostatniego '/') oraz sufiks;
 * - grupy tytułów zapisywane jako indeksy wierszy z listy sekcji.
 */
class LibrarySnapshot(
    private val seal: CatalogSeal,
    private val build: String,
    /** Uruchamia zadanie zapisu; domyślnie przez [later]. */
    private val background: ((() -> Unit) -> Unit) = ::later,
    /** Limit czekania na grupowanie tytułów przed zapisem. */
    private val waitForTitles: Long = 60_000L,
) {
    companion object {
        /**
         * FORMAT is written twice, once in the plain header and once as the first encrypted
         * varint, and read checks both copies.
         */
        const val FORMAT: Int = 1
        private const val MAGIC: Int = 0x4A4C_4942 // "JLIB"
        private const val END: Int = 0x0045_4E44 // "END"
        /**
         * CHUNK is the plaintext capacity of one frame, and GCM adds TAG bytes to each one, so a
         * full frame of 262144 bytes is sealed to 262160 bytes.
         */
        private const val CHUNK: Int = 256 * 1024
        private const val TAG: Int = 16

        /**
         * The AAD is the chunk index as four big-endian bytes plus a last-chunk flag, so a
         * reordered, dropped or wrongly terminated chunk fails the GCM tag check.
         */
        private fun aad(index: Int, last: Boolean): ByteArray = ByteArray(5).also { out ->
            out[0] = (index ushr 24).toByte()
            out[1] = (index ushr 16).toByte()
            out[2] = (index ushr 8).toByte()
            out[3] = index.toByte()
            out[4] = (if (last) 1 else 0).toByte()
        }
    }

    /**
     * Returned by read: rows holds a list for every Section, empty where none was stored, while
     * titles holds only the sections whose grouping was saved.
     */
    class Stored(
        val head: CatalogHead,
        val rows: Map<Section, List<Entry>>,
        val titles: Map<Section, TitleVariants>,
    )

    fun read(
        file: File,
        stamp: String,
        progress: (Int) -> Unit = {},
    ): Stored? {
        // A missing, non-regular or oversized file returns null without deleting anything.
        if (!file.isFile || file.length() > 256L * 1024L * 1024L) return null
        return try {
            FileInputStream(file).use { raw ->
                val head = DataInputStream(BufferedInputStream(raw, 64 * 1024))
                val format = head.readInt()
                // A wrong magic, format, build or stamp returns null without an exception, so such
                // a file is left on disk, unlike the corrupt case below.
                if (format != MAGIC) return null
                if (head.readInt() != FORMAT) return null
                val wrappedSize = head.readInt()
                // A failed require throws IllegalArgumentException, which the catch below treats
                // as a corrupt file.
                require(wrappedSize in 1..4096)
                val wrapped = ByteArray(wrappedSize)
                head.readFully(wrapped)
                // One key, recovered from the header's wrapped bytes, decrypts every chunk.
                val key = SecretKeySpec(seal.unwrap(wrapped), "AES")
                val chunks = Chunks(head, key)
                val input = Input(chunks)
                if (input.int() != 1) return null
                if (input.text() != build) return null
                // A stamp mismatch means the snapshot is stale relative to the current catalog.
                if (input.text() != stamp) return null
                input.restore(progress)
            }
        } catch (error: OutOfMemoryError) {
            // OOM nie jest błędem pliku, więc zapis zostaje nietknięty.
            throw error
        } catch (error: Exception) {
            // Any other failure here (bad tag, EOF, bounds check, bad JSON) logs and deletes the
            // file, so the next start does not try it again.
            CatalogLog.w("Zapis biblioteki nieczytelny: ${error.javaClass.simpleName}", error)
            file.delete()
            null
        }
    }

    fun save(
        file: File,
        stamp: String,
        head: CatalogHead,
        rows: Map<Section, List<Entry>>,
        current: () -> String?,
    ) {
        background {
            try {
                // Title grouping runs inside the background task; LIVE and sections absent from
                // rows get no grouping, and each await gets waitForTitles as its limit.
                val grouped = EnumMap<Section, TitleVariants>(Section::class.java)
                for (section in Section.entries) {
                    if (section == Section.LIVE) continue
                    val list = rows[section] ?: continue
                    grouped[section] = TitleVariants.await(list, waitForTitles)
                }
                // If the catalog stamp changed while waiting, the snapshot would already be stale,
                // so nothing is written.
                if (current() != stamp) return@background
                val parent = file.parentFile ?: return@background
                // The temp file is created next to the target so that ATOMIC_MOVE stays within one
                // file system.
                val temp = File.createTempFile("library-", ".tmp", parent)
                var committed = false
                try {
                    FileOutputStream(temp).use { raw ->
                        val out = DataOutputStream(BufferedOutputStream(raw, 64 * 1024))
                        // A fresh 32-byte key is drawn for each save, and only its wrapped form
                        // reaches the disk.
                        val keyBytes = ByteArray(32).also(SecureRandom()::nextBytes)
                        val wrapped = seal.wrap(keyBytes)
                        // The plain header is magic, format, wrapped-key length and wrapped key,
                        // in the order read parses them.
                        out.writeInt(MAGIC)
                        out.writeInt(FORMAT)
                        out.writeInt(wrapped.size)
                        out.write(wrapped)
                        val output = Output(out, SecretKeySpec(keyBytes, "AES"))
                        // This encrypted prelude matches the checks in read; the JSON head that
                        // follows is decoded first by restore.
                        output.int(FORMAT)
                        output.text(build)
                        output.text(stamp)
                        output.text(
                            JSONObject()
                                .put("revision", head.revision)
                                .put("etag", head.etag)
                                .put("categories", head.categories)
                                .apply { head.sections?.let { put("sections", it) } }
                                .toString(),
                        )
                        // finish must come after store to emit the final chunk flagged as last;
                        // the flush and fsync ensure the renamed file has complete contents.
                        output.store(rows, grouped)
                        output.finish()
                        out.flush()
                        raw.fd.sync()
                    }
                    // The stamp is checked again after the slow write; returning here still runs
                    // the finally block, which removes the temp file.
                    if (current() != stamp) return@background
                    Files.move(
                        temp.toPath(),
                        file.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                    committed = true
                } finally {
                    // The temp file is deleted on every path except a successful move, including
                    // exceptions and early returns.
                    if (!committed) temp.delete()
                }
            } catch (error: OutOfMemoryError) {
                CatalogLog.w("Za mało pamięci na zapis biblioteki", error)
            } catch (error: Exception) {
                CatalogLog.w("Nie zapisano biblioteki do szybkiego startu: ${error.javaClass.simpleName}", error)
            }
        }
    }

    /**
     * Buffers the plaintext payload into one CHUNK-sized array and seals it as a frame whenever a
     * further byte needs room; index numbers the frames for the AAD.
     */
    private class Output(
        private val out: DataOutputStream,
        private val key: SecretKeySpec,
    ) {
        private val buffer = ByteArray(CHUNK)
        private var pos = 0
        private var index = 0
        private val random = SecureRandom()

        // Numery już zapisanych stringów i list; powtórki idą jako odwołania.
        private val texts = HashMap<String, Int>()
        /**
         * Lists are numbered separately from strings, and keys compare by list equality, so lists
         * with equal content share one id.
         */
        private val lists = HashMap<List<String>, Int>()

        /**
         * Frame layout: an int size whose sign bit marks the last chunk, a fresh 12-byte IV, then
         * ciphertext with the tag; an empty final buffer still yields a 16-byte tag-only frame.
         */
        private fun emit(last: Boolean) {
            val iv = ByteArray(12).also(random::nextBytes)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            cipher.updateAAD(aad(index++, last))
            val sealed = cipher.doFinal(buffer, 0, pos)
            val size = sealed.size
            out.writeInt(if (last) size or Int.MIN_VALUE else size)
            out.write(iv)
            out.write(sealed)
            pos = 0
        }

        /**
         * Must be called exactly once after all data; without it the reader never sees a last
         * chunk and fails with EOF.
         */
        fun finish() = emit(last = true)

        /**
         * A full buffer is sealed only when another byte arrives, so finish can emit a completely
         * full buffer as the last chunk.
         */
        fun byte(value: Int) {
            if (pos == buffer.size) emit(false)
            buffer[pos++] = value.toByte()
        }

        /**
         * Copies across chunk boundaries in pieces, sealing each full buffer as it goes.
         */
        private fun bytes(value: ByteArray) {
            var at = 0
            while (at < value.size) {
                if (pos == buffer.size) emit(false)
                val n = minOf(value.size - at, buffer.size - pos)
                System.arraycopy(value, at, buffer, pos, n)
                pos += n
                at += n
            }
        }

        /**
         * Zigzag then a base-128 varint with a continuation bit: -1 becomes 1 and is written as
         * 0x01, while 300 becomes 600 and is written as 0xD8 0x04; this takes at most five bytes.
         */
        fun int(value: Int) {
            var x = (value shl 1) xor (value shr 31)
            while (x and -128 != 0) {
                byte((x and 127) or 128)
                x = x ushr 7
            }
            byte(x)
        }

        /**
         * The same zigzag varint for 64-bit values, taking at most ten bytes.
         */
        fun long(value: Long) {
            var x = (value shl 1) xor (value shr 63)
            while (x and 0x7FL.inv() != 0L) {
                byte(((x and 0x7F) or 0x80).toInt())
                x = x ushr 7
            }
            byte(x.toInt())
        }

        /**
         * The first occurrence writes marker 0, the UTF-8 length and the bytes, and takes the next
         * id; a repeat writes id+1. So "a","b","a" gives 0,1,'a', then 0,1,'b', then 1.
         */
        fun text(value: String) {
            val id = texts[value]
            if (id != null) {
                int(id + 1); return
            }
            texts[value] = texts.size
            int(0)
            val utf = value.toByteArray(Charsets.UTF_8)
            int(utf.size)
            bytes(utf)
        }

        private fun link(value: String) {
            val slash = value.lastIndexOf('/') + 1
            text(value.substring(0, slash))
            text(value.substring(slash))
        }

        /**
         * Uses the same marker-or-reference scheme as text; the items of a new list still go
         * through text, so they also enter the string table.
         */
        private fun list(value: List<String>) {
            val id = lists[value]
            if (id != null) {
                int(id + 1); return
            }
            lists[value] = lists.size
            int(0)
            int(value.size)
            for (item in value) text(item)
        }

        /**
         * The field order here defines the format and must match Input.entry: rating is a presence
         * byte plus raw double bits, and subtitlesOnly is encoded as 0 for null, 1 for false and 2
         * for true.
         */
        fun entry(e: Entry) {
            text(e.id)
            text(e.title)
            byte(e.section.ordinal)
            link(e.url)
            text(e.group)
            int(e.number)
            text(e.epgId)
            link(e.poster)
            text(e.plot)
            text(e.year)
            text(e.extension)
            int(e.headers.size)
            for ((name, value) in e.headers) {
                text(name)
                text(value)
            }
            text(e.parentId)
            long(e.addedAt)
            e.rating?.let { byte(1); long(it.toRawBits()) } ?: byte(0)
            text(e.localizedTitle)
            long(e.durationMs)
            text(e.quality)
            list(e.audioLanguages)
            list(e.subtitleLanguages)
            list(e.mediaTags)
            byte(
                when (e.subtitlesOnly) {
                    null -> 0
                    false -> 1
                    true -> 2
                },
            )
            link(e.backdrop)
            list(e.extraGroups)
            text(e.tmdb)
            text(e.displayTitle)
            text(e.category)
            list(e.categories)
            text(e.searchText)
            list(e.languageEdition.labels)
            byte(if (e.languageEdition.subtitlesOnly) 1 else 0)
        }

        /**
         * First every section's row count and rows in Section.entries order, with 0 for an absent
         * section. Then a flag per section, followed by the groups only when the grouping was
         * built from that exact list instance.
         */
        fun store(
            rows: Map<Section, List<Entry>>,
            titles: Map<Section, TitleVariants>,
        ) {
            for (section in Section.entries) {
                val list = rows[section].orEmpty()
                int(list.size)
                for (entry in list) entry(entry)
            }
            for (section in Section.entries) {
                val list = rows[section]
                val grouped = titles[section]?.takeIf { list != null && it.input === list }
                if (list == null || grouped == null) {
                    byte(0); continue
                }
                byte(1)
                // Pozycja pierwszego wystąpienia każdego wiersza (po tożsamości obiektu).
                val indexOf = IdentityHashMap<Entry, Int>(list.size)
                for ((index, entry) in list.withIndex()) {
                    if (!indexOf.containsKey(entry)) indexOf[entry] = index
                }
                val groups = grouped.groups
                val entries = grouped.entries
                // groups and entries are parallel: entries[i] is the chosen entry for groups[i].
                require(groups.size == entries.size)
                int(groups.size)
                for ((position, group) in groups.withIndex()) {
                    int(group.size)
                    for (entry in group) {
                        int(requireNotNull(indexOf[entry]) { "Grupa tytułów spoza listy." })
                    }
                    val winner = entries[position]
                    // The chosen entry is written in full only when it is not the group's first
                    // member; otherwise a single 0 byte stands for it.
                    if (winner === group[0]) {
                        byte(0)
                    } else {
                        byte(1)
                        entry(winner)
                    }
                }
            }
            // The END sentinel closes the payload, and restore requires it.
            int(END)
        }
    }

    /**
     * Reads frames strictly in order and checks each one against the AAD built from its position
     * and last flag; after the last frame it returns null.
     */
    private class Chunks(
        private val input: DataInputStream,
        private val key: SecretKeySpec,
    ) {
        private var index = 0
        private var done = false
        fun next(): ByteArray? {
            if (done) return null
            val header = input.readInt()
            val last = header < 0
            val size = header and 0x7FFFFFFF
            // The sealed size must be at least a bare tag and at most a full chunk plus its tag.
            require(size in TAG..(CHUNK + TAG)) { "Uszkodzony zapis biblioteki." }
            val iv = ByteArray(12)
            input.readFully(iv)
            val body = ByteArray(size)
            input.readFully(body)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            cipher.updateAAD(aad(index++, last))
            // A tag mismatch makes doFinal throw, which propagates to read's catch.
            val value = cipher.doFinal(body)
            done = last
            // Bytes after the last frame are rejected, so appended data is not silently ignored.
            if (last && input.read() != -1) throw IllegalArgumentException("Dane po końcu biblioteki.")
            return value
        }
    }

    /**
     * Decodes the payload by pulling decrypted chunks lazily; its tables fill in the same order as
     * Output's maps, so reference ids resolve identically.
     */
    private class Input(
        private val chunks: Chunks,
    ) {
        private var buffer = ByteArray(0)
        private var pos = 0
        private val texts = ArrayList<String>(65536)
        private val lists = ArrayList<List<String>>(1024)
        /**
         * Loops so that empty chunks are skipped; once the last chunk is consumed, a further read
         * throws EOF.
         */
        private fun ready(): ByteArray {
            while (pos == buffer.size) {
                buffer = chunks.next() ?: throw EOFException("Niepełny zapis biblioteki.")
                pos = 0
            }
            return buffer
        }

        fun byte(): Int = ready()[pos++].toInt() and 255

        /**
         * The shift is capped at 28, which allows five bytes; the zigzag is undone here, so a raw
         * value of 1 decodes to -1.
         */
        fun int(): Int {
            var result = 0
            var shift = 0
            do {
                val value = byte()
                result = result or ((value and 127) shl shift)
                if (value < 128) return (result ushr 1) xor -(result and 1)
                shift += 7
                require(shift <= 28)
            } while (true)
        }

        /**
         * The shift is capped at 63, which allows ten bytes, matching Output.long.
         */
        fun long(): Long {
            var result = 0L
            var shift = 0
            do {
                val value = byte()
                result = result or ((value and 127).toLong() shl shift)
                if (value < 128) return (result ushr 1) xor -(result and 1L)
                shift += 7
                require(shift <= 63)
            } while (true)
        }

        /**
         * id > 0 is a back-reference; a new string is decoded straight from the current chunk when
         * it fits there, and is otherwise assembled across chunks.
         */
        fun text(): String {
            val id = int()
            if (id > 0) return texts[id - 1]
            val size = int()
            require(size in 0..(64 * 1024 * 1024))
            val value = if (size == 0) {
                ""
            } else {
                val source = ready()
                if (source.size - pos >= size) {
                    String(source, pos, size, Charsets.UTF_8).also { pos += size }
                } else {
                    val bytes = ByteArray(size)
                    var at = 0
                    while (at < size) {
                        val current = ready()
                        val n = minOf(size - at, current.size - pos)
                        System.arraycopy(current, pos, bytes, at, n)
                        pos += n
                        at += n
                    }
                    String(bytes, Charsets.UTF_8)
                }
            }
            // Empty strings are appended too, keeping the numbering aligned with the writer's map.
            texts.add(value)
            return value
        }

        private fun link(): String {
            val prefix = text()
            val suffix = text()
            // The empty checks only avoid building a new string; the result equals prefix +
            // suffix.
            return if (prefix.isEmpty()) suffix else if (suffix.isEmpty()) prefix else prefix + suffix
        }

        private fun list(): List<String> {
            val id = int()
            if (id > 0) return lists[id - 1]
            val size = int()
            // Each list, empty or not, is appended to the table so that later references match the
            // writer's numbering.
            require(size in 0..100_000)
            val value = if (size == 0) emptyList()
            else ArrayList<String>(size).apply { repeat(size) { add(text()) } }
            lists.add(value)
            return value
        }

        /**
         * The derived fields are read after the base fields and handed over through
         * EntryDerived.next, which is set only around the Entry constructor call and cleared in
         * finally even if that call throws.
         */
        fun entry(): Entry {
            val id = text()
            val title = text()
            val section = Section.entries[byte()]
            val url = link()
            val group = text()
            val number = int()
            val epg = text()
            val poster = link()
            val plot = text()
            val year = text()
            val extension = text()
            val headerCount = int()
            require(headerCount in 0..1000)
            val headers = if (headerCount == 0) emptyMap() else LinkedHashMap<String, String>(headerCount * 2).apply {
                repeat(headerCount) { val name = text(); put(name, text()) }
            }
            val parent = text()
            val added = long()
            val rating = if (byte() == 1) Double.fromBits(long()) else null
            val edition = text()
            val durationMs = long()
            val quality = text()
            val audio = list()
            val subtitles = list()
            val tags = list()
            // Any byte other than 0 or 1 decodes as true.
            val subtitlesOnly = when (byte()) {
                0 -> null
                1 -> false
                else -> true
            }
            val backdrop = link()
            val aliases = list()
            val tmdb = text()
            val displayTitle = text()
            val category = text()
            val categories = list()
            val name = text()
            val languageLabels = list()
            val languageSubtitles = byte() == 1
            EntryDerived.next.set(
                EntryDerived(
                    displayTitle, category, categories, name,
                    SourceEditionInfo(languageLabels, languageSubtitles),
                ),
            )
            try {
                return Entry(
                    id, title, section, url, group, number, epg, poster, plot, year, extension,
                    headers, parent, added, rating, edition, durationMs, quality,
                    audio, subtitles, tags, subtitlesOnly, backdrop, aliases, tmdb,
                )
            } finally {
                EntryDerived.next.set(null)
            }
        }

        /**
         * Reports progress every 2048 rows and once more with the final total; each restored row
         * must belong to the section whose block it sits in.
         */
        fun restore(progress: (Int) -> Unit): Stored {
            val head = text().let {
                val json = JSONObject(it)
                CatalogHead(
                    revision = json.getLong("revision"),
                    categories = json.getJSONObject("categories"),
                    etag = json.optString("etag"),
                    sections = json.optJSONObject("sections"),
                )
            }
            var index = 0
            val rows = EnumMap<Section, MutableList<Entry>>(Section::class.java)
            for (section in Section.entries) {
                val size = int()
                require(size in 0..400_000)
                val list = ArrayList<Entry>(size)
                repeat(size) {
                    val entry = entry()
                    require(entry.section == section)
                    list += entry
                    index++
                    // Postęp zgłaszany co 2048 wierszy.
                    if (index % 2048 == 0) progress(index)
                }
                rows[section] = list
            }
            val titles = EnumMap<Section, TitleVariants>(Section::class.java)
            for (section in Section.entries) {
                if (byte() != 1) continue
                val list = rows.getValue(section)
                val groupCount = int()
                // There can be no more groups than rows, and each group needs at least one member.
                require(groupCount in 0..list.size)
                val groups = ArrayList<List<Entry>>(groupCount)
                val entries = ArrayList<Entry>(groupCount)
                repeat(groupCount) {
                    val groupSize = int()
                    require(groupSize in 1..list.size)
                    val group = ArrayList<Entry>(groupSize)
                    repeat(groupSize) {
                        val entryIndex = int()
                        // A group member is an index into the section's already restored list, so
                        // group members share object identity with the rows.
                        group += list[entryIndex]
                    }
                    groups += group
                    // A 0 byte means the group's first member is its chosen entry; anything else
                    // means a full entry follows inline.
                    entries += if (byte() == 0) group[0] else entry()
                }
                titles[section] = TitleVariants.restored(list, groups, entries)
            }
            require(int() == END) { "Niepełny zapis biblioteki." }
            progress(index)
            // Every section gets an entry in rows, so callers can look up any Section without a
            // null check.
            return Stored(head, Section.entries.associateWith { rows.getValue(it) }, titles)
        }
    }
}
