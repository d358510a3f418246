/*
 * Caches catalog entries on disk for each source in two layouts: one sealed file holding every
 * section, and per-section files that may be split into parts. A read first tries the complete
 * catalog, from memory and then from its file. It then falls back to the newest section file from
 * the current or legacy folder, and rewrites any older copy under the current name. All writes go
 * through AtomicFile and the vault's seal, and section writes then evict the oldest files above a
 * size budget. The in-memory complete map and its key are guarded by the instance monitor, and
 * invalidate clears both.
 */
package pl.calmeto.app

import android.content.Context
import android.util.AtomicFile
import org.json.JSONObject
import java.io.File

class CatalogDiskCache(context: Context, private val vault: Vault) {
    /**
     * A getter, so the vault's catalogSeal is read again on every access rather than captured
     * once.
     */
    private val seal get() = vault.catalogSeal
    private val folder = File(context.filesDir, "catalog-v1")
    /**
     * Built on first use and keeps the seal value current at that moment.
     */
    internal val delta by lazy {
        DeltaCatalogClient(
            CatalogSnapshotStore(
                File(context.filesDir, "catalog-delta-v1"),
                seal,
                library = LibrarySnapshot(seal, libraryBuild(context))
            )
        )
    }
    // Pełny katalog w jednym pliku, zapisywany atomowo.
    private val completeFolder = File(context.filesDir, "catalog-complete-v1")
    // Pełny katalog w pamięci, ważny tylko dla pliku o nazwie completeKey.
    private var complete: Map<Section, List<Entry>>? = null
    /**
     * An empty key never matches, because every complete-file name ends in ".cache".
     */
    private var completeKey = ""
    private val legacyFolder = File(context.cacheDir, "catalog-v1")

    /**
     * The trailing part is the package's lastUpdateTime, or 0 when the lookup throws, so the
     * string changes after an app update.
     */
    private fun libraryBuild(context: Context) =
        "77/0.3.67/${runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        }.getOrDefault(0L)}"
    /**
     * Each sourceKey and password pair maps through stableId to its own file name.
     */
    private fun completeFile(source: Source) =
        File(completeFolder, "${stableId("${source.sourceKey}|${source.password}")}.cache")

    @Synchronized
    fun writeComplete(source: Source, rows: Map<Section, List<Entry>>) {
        // A map missing any section fails with IllegalArgumentException before anything touches
        // disk.
        require(Section.entries.all(rows::containsKey))
        completeFolder.mkdirs()
        val atomic = AtomicFile(completeFile(source))
        val output = atomic.startWrite()
        try {
            // Strumień zamiast JSONObject.toString(): pełny katalog nie
            // przechodzi przez pojedynczy String.
            seal.write(output) { writer ->
                writer.write("{")
                // The JSON is built by hand as {"NAME":[entry,...],...}, with section names
                // escaped by JSONObject.quote.
                rows.entries.forEachIndexed { sectionIndex, (section, entries) ->
                    if (sectionIndex > 0) writer.write(",")
                    writer.write("${JSONObject.quote(section.name)}:[")
                    entries.forEachIndexed { entryIndex, entry ->
                        if (entryIndex > 0) writer.write(",")
                        writer.write(SessionCodec.entryJson(entry).toString())
                    }
                    writer.write("]")
                }
                writer.write("}")
            }
            // finishWrite commits only after the whole stream succeeded; failWrite keeps the
            // previous file untouched.
            atomic.finishWrite(output)
        } catch (error: Throwable) {
            atomic.failWrite(output)
            throw error
        }
        // Memory is updated only after a committed write, so a failed write leaves the earlier
        // cached map in place.
        completeKey = completeFile(source).name
        complete = rows
    }

    @Synchronized
    private fun readComplete(source: Source): Map<Section, List<Entry>>? {
        // Pamięć wygrywa wyłącznie dla tego samego klucza katalogu.
        val file = completeFile(source)
        // A memory hit returns without checking that the file still exists.
        if (completeKey == file.name) return complete
        if (!file.isFile) return null
        // Brak pliku to brak katalogu; nieczytelny zapis nie powoduje crasha.
        return guarded("pełnego katalogu") {
            val rows = HashMap<Section, List<Entry>>()
            AtomicFile(file).openRead().use { input ->
                seal.open(input) { reader ->
                    val scan = JsonScan(reader)
                    scan.obj { key ->
                        val section = Section.entries.firstOrNull { it.name == key }
                        if (section == null) {
                            // Nieznana sekcja jest pomijana.
                            scan.raw()
                        } else {
                            val entries = ArrayList<Entry>()
                            // Each array element is parsed into a JSONObject and then decoded into
                            // an entry.
                            scan.array { entries.add(SessionCodec.entry(JSONObject(it))) }
                            entries.trimToSize()
                            rows[section] = entries
                        }
                    }
                }
            }
            // Brak którejkolwiek sekcji unieważnia cały odczyt: getValue
            // rzuca wyjątek, a guarded zwraca null.
            Section.entries.associateWith { rows.getValue(it) }
        }?.also { rows ->
            completeKey = file.name
            complete = rows
        }
    }

    // Nieczytelny zapis daje null z ostrzeżeniem; brak pamięci jest
    // logowany i rzucany dalej.
    private fun <T> guarded(what: String, block: () -> T): T? = try {
        block()
    } catch (error: OutOfMemoryError) {
        CatalogLog.w("Za mało pamięci na odczyt $what", error)
        throw error
    } catch (error: Exception) {
        CatalogLog.w("Nieczytelny zapis $what: ${error.javaClass.simpleName}", error)
        null
    }

    /**
     * Produces "<id>-SECTIONNAME", with the same id as the complete file for this source.
     */
    private fun key(source: Source, section: Section) =
        "${stableId("${source.sourceKey}|${source.password}")}-${section.name}"
    private fun file(source: Source, section: Section) =
        File(folder, "v2-${key(source, section)}.cache")

    // Bieżący plik sekcji oraz jej starsze wersje (z liczbowym prefiksem)
    // z obu folderów.
    private fun versions(source: Source, section: Section): List<File> {
        // A name matches if it equals the current "v2-" name, or if it ends with the key and its
        // text before the first '-' is an integer, such as "3-<id>-NAME.cache".
        val tail = "-${key(source, section)}.cache"
        return (folder.listFiles().orEmpty().toList() + legacyFolder.listFiles().orEmpty()).filter {
            it.name == file(source, section).name ||
                (it.name.endsWith(tail) && it.name.substringBefore('-').toIntOrNull() != null)
        }
    }

    private fun existing(source: Source, section: Section) =
        file(source, section).takeIf(File::isFile) ?: versions(source, section).maxByOrNull(File::lastModified)
    fun needsRefresh(source: Source, section: Section) =
        existing(source, section).let { it == null || it.length() == 0L }

    fun read(source: Source, section: Section): List<Entry>? {
        readComplete(source)?.get(section)?.let { return it }
        val sourceFile = existing(source, section)
        // Limit rozmiaru chroni przed wczytaniem zbyt dużego pliku do pamięci.
        if (sourceFile == null || !sourceFile.isFile || sourceFile.length() > 48L * 1024 * 1024) return null
        val entries = guarded("sekcji ${section.name}") {
            val entries = ArrayList<Entry>()
            // A value of -1 means no parts header was found, which is always the case for the
            // array format.
            var parts = -1
            var token = ""
            val append: (String) -> Unit = {
                // Bez try/catch na wpis: błąd wpisu przerywa odczyt, a guarded
                // zwraca null z ostrzeżeniem.
                entries.add(SessionCodec.entry(JSONObject(it)))
            }
            seal.open(sourceFile) { reader ->
                val scan = JsonScan(reader)
                // Starszy format to tablica JSON; nowszy to obiekt z liczbą
                // części i tokenem.
                if (scan.peek() == '[') {
                    scan.array(append)
                } else scan.obj { key ->
                    when (key) {
                        "parts" -> parts = scan.raw().toInt()
                        "token" -> token = scan.string()
                        else -> scan.raw()
                    }
                }
            }
            if (parts >= 0) {
                // Part files are looked up next to the header file, in its own directory.
                CatalogParts.read(sourceFile.parentFile!!, sourceFile.name, parts, token, seal, append)
            }
            entries.trimToSize()
            entries
        }
        entries?.let {
            // Data from a legacy or numbered file is rewritten under the current name in folder;
            // the old file is not deleted here.
            if (sourceFile.parentFile != folder || sourceFile.name != file(source, section).name)
                write(source, section, it)
        }
        return entries
    }

    // Zapisuje sekcję offline (w częściach, gdy nie mieści się w jednym
    // pliku), a potem usuwa najstarsze pliki ponad limit folderu.
    fun write(source: Source, section: Section, entries: List<Entry>) {
        folder.mkdirs()
        val target = file(source, section)
        // finish yields either single content for one file, or a count of parts and a token that
        // the header then records.
        val writer = CatalogParts.Writer(folder, target.name, seal)
        try {
            entries.forEach { writer.row(SessionCodec.entryJson(it).toString()) }
            val result = writer.finish()
            val single = result.single
            if (single == null)
                CatalogLog.w("Sekcja ${section.name} (${entries.size} pozycji) zapisana w ${result.parts} częściach")
            val atomic = AtomicFile(target)
            val output = atomic.startWrite()
            try {
                if (single != null) seal.seal(output, single)
                else seal.write(output) { out ->
                    out.write(JSONObject().put("parts", result.parts).put("token", result.token).toString())
                }
                atomic.finishWrite(output)
            } catch (error: Throwable) {
                atomic.failWrite(output)
                throw error
            }
            // This runs only after the new header is committed; a blank token is passed as null.
            CatalogParts.clean(folder, target.name, result.token.ifBlank { null })
        } catch (error: Throwable) {
            // Nieudany zapis jest tylko logowany; błędy inne niż Exception
            // i brak pamięci idą dalej.
            writer.abort()
            // Exceptions and OutOfMemoryError are logged and swallowed after abort; any other
            // Throwable is rethrown.
            if (error !is Exception && error !is OutOfMemoryError) throw error
            CatalogLog.w("Nie zapisano sekcji ${section.name} offline: ${error.javaClass.simpleName}", error)
            return
        }
        // Eviction covers every source in folder but not legacyFolder. Files are deleted oldest
        // first while the total exceeds 192 MiB (201,326,592 bytes). The total drops only when a
        // delete succeeds.
        var total = folder.listFiles().orEmpty().sumOf(File::length)
        folder.listFiles().orEmpty().sortedBy(File::lastModified).forEach {
            if (total > 192L * 1024 * 1024) {
                val size = it.length()
                if (it.delete()) total -= size
            }
        }
    }

    // Usuwa pełny katalog oraz wszystkie zapisane sekcje źródła.
    fun invalidate(source: Source) {
        // Only the memory reset and the complete-file delete hold the lock; section files are
        // deleted outside it.
        synchronized(this) {
            complete = null
            completeKey = ""
            AtomicFile(completeFile(source)).delete()
        }
        Section.entries.forEach { section ->
            versions(source, section).forEach { AtomicFile(it).delete() }
            // A null token is passed here so that clean gets no token for the section.
            CatalogParts.clean(folder, file(source, section).name, null)
        }
    }
}
