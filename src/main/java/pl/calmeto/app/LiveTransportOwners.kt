/*
 * Keeps a process-wide weak map from each player to its manager and owner id, so resume can
 * re-enable that owner's playback. forget drops the link before release stops the owner.
 */
package pl.calmeto.app

import androidx.media3.common.Player
import java.util.WeakHashMap

object LiveTransportOwners {
    private data class Owner(val manager: LiveTransportManager, val id: String)
    private val owners = WeakHashMap<Player, Owner>()

    @Synchronized
    fun bind(player: Player, manager: LiveTransportManager, id: String) {
        owners[player] = Owner(manager, id)
    }

    @Synchronized
    fun resume(player: Player) {
        owners[player]?.manager?.activate(owner = owners[player]?.id ?: return)
    }

    @Synchronized
    fun forget(player: Player) {
        owners.remove(player)
    }
}
