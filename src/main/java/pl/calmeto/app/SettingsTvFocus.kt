package pl.calmeto.app

import androidx.compose.ui.focus.FocusRequester

/**
 * Focus requesters of TV settings elements keyed by id, together with the ids whose elements
 * have been laid out.
 */
class SettingsTvFocus {
    val nodes = LinkedHashMap<String, FocusRequester>()
    val placed: MutableSet<String> = linkedSetOf()

    /**
     * Requests focus for [id]. Returns false if the id is unknown, not placed yet or the
     * request fails.
     */
    fun request(id: String): Boolean {
        val requester = nodes[id] ?: return false
        // An id is registered on composition but placed only after layout; both checks keep focus
        // off an element that is not laid out.
        if (id !in placed) return false
        return runCatching {
            requester.requestFocus()
            true
        }.getOrDefault(false)
    }
}
