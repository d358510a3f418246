/*
 * Opens a reminder target whose parts hold section name, id and parent id at indices 1 to 3. The
 * section's entries are loaded on IO only when the catalog lacks them. A series episode is then
 * played; anything else shows its detail. Other failures set a message.
 */
package pl.calmeto.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun TvModel.openTarget(parts: List<String>, current: Source) {
    try {
        val section = Section.valueOf(parts[1])
        val id = parts[2]
        val parentId = parts[3]
        if (section !in catalog) catalog = catalog + (section to withContext(Dispatchers.IO) { loadSectionEntries(current, section) })
        // A blank parent id means id names the entry itself; otherwise the parent is found and id
        // picks the episode from its list.
        val localId = if (parentId.isBlank()) id else parentId
        val entry = catalog[section].orEmpty().firstOrNull { it.id == localId } ?: error("Removed item")
        if (section == Section.SERIES && parentId.isNotBlank()) {
            val list = withContext(Dispatchers.IO) { openTargetList(current, entry) }
            episodes = list
            play(list.first { it.entry.id == id }.entry)
        } else detail(entry)
        this.section = section
        screen = "browse"
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        message = "Nie udało się otworzyć pozycji z przypomnienia. Odśwież katalog źródła."
    }
}
