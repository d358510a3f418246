package pl.calmeto.app

import java.text.Normalizer
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Groups the entries that are really the same film or episode and merges each group
 * into one entry.
 *
 * Sharing a TMDB id is enough on its own; otherwise section, cleaned name and year must
 * agree, and the group needs a year or a quality tag. Live entries are never merged.
 */
class TitleVariants private constructor(
    internal val input: List<Entry>,
    restored: Stored?,
) {
    constructor(items: List<Entry>) : this(items, null)

    private class Stored(val groups: List<List<Entry>>, val entries: List<Entry>)

    /**
     * A restored instance sizes its memos at zero and fills them only when a name, year or word
     * list is first asked for.
     */
    private val capacity = if (restored != null) 0 else input.size

    // Memos are sized for the whole input; restored instances compute none up front.
    private val yearSuffix = Regex("""\s*\((19\d{2}|20\d{2})\)\s*$""")
    /**
     * The lookarounds stop matches inside longer words: "HDTV" has no quality tag, but "Film HD"
     * does.
     */
    private val quality = Regex("""(?i)(?<![\p{L}\p{N}])(4K|UHD|FHD|HD|SD|2160P|1080P|720P|RAW)(?![\p{L}\p{N}])""")
    private val validYear = Regex("""(?:19|20)\d{2}""")
    private val whitespace = Regex("""\s+""")
    private val separators = Regex("""[\s:\-–—.,!?]+""")
    private val names = IdentityHashMap<Entry, String>(capacity)
    private val titleWords = IdentityHashMap<Entry, List<String>>(capacity)
    private val nonWordSplit = Regex("""[^\p{L}\p{N}]+""")
    private val years = IdentityHashMap<Entry, String>(capacity)

    /**
     * Entries with the same favourite key collapse to the first one. A restored instance leaves
     * this empty, so tmdbByName and wordCounts are empty too.
     */
    private val unique: List<Entry> = if (restored != null) emptyList() else input.distinctBy { it.favouriteKey }

    init {
        // Name, year and words of every distinct entry are computed in parallel up front.
        if (restored == null) {
            // Results are read back by index, so they must come in the same order as unique.
            val keyed = CatalogWorkers.map(unique) { entry ->
                Triple(computeName(entry), computeYear(entry), computeWords(entry))
            }
            unique.forEachIndexed { index, entry ->
                val (name, year, words) = keyed[index]
                this.names[entry] = name
                this.years[entry] = year
                titleWords[entry] = words
            }
        }
    }

    /**
     * A section, name and year key is kept only when its entries carry exactly one distinct TMDB
     * id. This lets an entry without an id borrow it without guessing between works.
     */
    private val tmdbByName = unique
        .filter { it.tmdb.isNotBlank() && year(it).isNotBlank() }
        .groupBy({ Triple(it.section, name(it), year(it)) }, { it.tmdb })
        .mapNotNull { (key, ids) -> ids.distinct().singleOrNull()?.let { key to it } }
        .toMap()

    internal val groups: List<List<Entry>> = restored?.groups ?: unique.groupBy { entry ->
        val work = work(entry)
        // Live entries always fall back to name and year. This keeps a shared TMDB id from pulling
        // them into a group.
        if (work.isNotBlank() && entry.section != Section.LIVE) Triple(entry.section, "tmdb:$work", "")
        else Triple(entry.section, name(entry), year(entry))
    }.flatMap { (key, entries) ->
        val provableDuplicate = entries.size > 1 && (
            key.second.startsWith("tmdb:") || (
                name(entries.first()).isNotBlank() &&
                    entries.first().section != Section.LIVE &&
                    (
                        year(entries.first()).isNotBlank() ||
                            entries.any { it.quality.isNotBlank() || quality.containsMatchIn(it.title) || quality.containsMatchIn(it.group) }
                        )
                )
            )
        // A key that cannot prove a duplicate is split back into one-entry groups.
        if (provableDuplicate) listOf(entries) else entries.map { listOf(it) }
    }

    private val members = groups.flatMap { group -> group.map { it.favouriteKey to group } }.toMap()

    // How often each title word occurs across the distinct entries.
    private val nonWord = Regex("[^\\p{L}\\p{N}]+")
    private val wordCounts by lazy {
        HashMap<String, Int>().also { counts ->
            for (entry in unique) for (word in words(entry)) counts[word] = (counts[word] ?: 0) + 1
        }
    }

    /** Folded title words of three or more characters. */
    private fun computeWords(entry: Entry): List<String> =
        nonWordSplit.split(TextSearch.fold(entry.displayTitle), 0).filter { it.length >= 3 }

    /** The entry's own year if valid, else a year in parentheses at the end of the title. */
    private fun computeYear(entry: Entry): String {
        val year = entry.year
        // Only a full four-digit 19xx or 20xx year counts. "99" falls through, so "Film (2003)"
        // yields "2003".
        if (year.matches(validYear)) return year
        return yearSuffix.find(entry.displayTitle)?.groupValues?.get(1).orEmpty()
    }

    /**
     * For example, "Matrix: Reloaded (2003)" becomes "matrix reloaded".
     */
    private fun computeName(entry: Entry): String =
        Normalizer.normalize(yearSuffix.replace(entry.displayTitle, ""), Normalizer.Form.NFC)
            .lowercase(Locale.ROOT).replace(separators, " ").trim()

    /**
     * Access is synchronized because the memos are filled from several threads. Lookup is by
     * identity, so an equal but different Entry object is computed again.
     */
    private fun year(e: Entry): String = synchronized(years) { years.getOrPut(e) { computeYear(e) } }
    private fun name(e: Entry): String = synchronized(names) { names.getOrPut(e) { computeName(e) } }
    private fun words(e: Entry): List<String> = synchronized(titleWords) { titleWords.getOrPut(e) { computeWords(e) } }

    private fun work(entry: Entry): String =
        entry.tmdb.ifBlank { tmdbByName[Triple(entry.section, name(entry), year(entry))].orEmpty() }

    /** The entry with the smallest favourite key. */
    private fun base(group: List<Entry>) = group.minBy { it.favouriteKey }

    private fun shouting(title: String): Boolean {
        // A title with no letters, such as "1984", is not all capitals.
        if (title.none { it.isLetter() }) return false
        return title.filter { it.isLetter() }.none { it.isLowerCase() }
    }

    /**
     * Picks the entry whose title names the group: not all capitals first, then the most
     * common words and spelling, then the smallest key.
     */
    private fun title(group: List<Entry>): Entry {
        val names = group.groupingBy { name(it) }.eachCount()
        return group.sortedWith(
            compareBy<Entry> { shouting(it.displayTitle) }
                .thenByDescending { entry -> words(entry).minOfOrNull { wordCounts[it] ?: 0 } ?: 0 }
                .thenByDescending { names[name(it)] ?: 0 }
                .thenBy { it.favouriteKey },
        ).first()
    }

    fun options(entry: Entry) = members[entry.favouriteKey] ?: listOf(entry)
    fun canonicalKey(key: String) = members[key]?.let { base(it).favouriteKey } ?: key

    val entries: List<Entry> = restored?.entries ?: groups.map { group ->
        val base = base(group)
        // A merged group keeps the base entry, with the chosen title and the first
        // non-blank artwork, plot and year, all groups and the latest addition time.
        val display = if (group.size == 1) base else {
            val title = title(group)
            base.copy(
                title = title.title,
                extraGroups = (
                    base.extraGroups +
                        group.flatMapTo(mutableListOf()) { listOf(it.group) + it.extraGroups }
                    ).distinct() - base.group,
                plot = base.plot.ifBlank { group.firstOrNull { it.plot.isNotBlank() }?.plot.orEmpty() },
                localizedTitle = title.localizedTitle,
                poster = title.poster.ifBlank { base.poster.ifBlank { group.firstOrNull { it.poster.isNotBlank() }?.poster.orEmpty() } },
                year = base.year.ifBlank { group.firstOrNull { it.year.isNotBlank() }?.year.orEmpty() },
                addedAt = group.maxOf { it.addedAt },
            )
        }
        display
    }
    private val representatives = entries.associateBy { it.favouriteKey }

    /** The merged entry standing for this entry's group, or the entry itself. */
    fun representative(entry: Entry) = representatives[canonicalKey(entry.favouriteKey)] ?: entry

    companion object {
        private val lock = ReentrantLock()
        private val added = lock.newCondition()
        /**
         * There is one slot per section of the first item, with an empty list under null. A new
         * list replaces the older one. Lists match by identity, so an equal copy is computed
         * again.
         */
        private val shared = HashMap<Section?, Pair<List<Entry>, FutureTask<TitleVariants>>>()

        private fun find(items: List<Entry>) =
            shared[items.firstOrNull()?.section]?.takeIf { it.first === items }?.second

        private fun add(items: List<Entry>, task: FutureTask<TitleVariants>) {
            shared[items.firstOrNull()?.section] = items to task
            // Callers hold lock, which signalAll requires.
            added.signalAll()
        }

        private fun result(task: FutureTask<TitleVariants>): TitleVariants = try {
            task.get()
        } catch (e: ExecutionException) {
            // The task is now done and will replay its failure forever. Evict it so
            // the next caller recomputes instead of re-throwing a stale error.
            lock.withLock { shared.values.removeAll { it.second === task } }
            throw e.cause ?: e
        }

        internal fun of(items: List<Entry>): TitleVariants {
            // Finding or registering under the lock makes the first caller the only computer.
            val (task, own) = lock.withLock {
                val existing = find(items)
                if (existing != null) existing to false
                else FutureTask { TitleVariants(items) }.also { add(items, it) } to true
            }
            // Only the registering caller runs the task; the others block in get().
            if (own) task.run()
            return result(task)
        }

        /**
         * Waits up to [timeout] milliseconds for a scan of [items] to be registered,
         * then computes one itself if none appeared.
         */
        @Throws(InterruptedException::class)
        internal fun await(items: List<Entry>, timeout: Long): TitleVariants {
            val task = lock.withLock {
                var task = find(items)
                var remaining = TimeUnit.MILLISECONDS.toNanos(timeout)
                while (task == null && remaining > 0) {
                    // awaitNanos returns the time left. The loop re-checks because a signal may be
                    // for another section, or may be spurious.
                    remaining = added.awaitNanos(remaining)
                    task = find(items)
                }
                task
            }
            // After a timeout, of() may still find a task registered meanwhile.
            return if (task != null) result(task) else of(items)
        }

        internal fun restored(items: List<Entry>, groups: List<List<Entry>>, entries: List<Entry>) =
            TitleVariants(items, Stored(groups, entries))

        internal fun remember(titles: TitleVariants) {
            // Running the task at once means get() never blocks for this result.
            val task = FutureTask { titles }.also { it.run() }
            // Registers an already computed result for its input, so later callers reuse it.
            lock.withLock { add(titles.input, task) }
        }
    }
}
