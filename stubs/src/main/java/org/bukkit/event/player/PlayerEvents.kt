// Stand-in for Paper's org.bukkit.event.player (AsyncPlayerChatEvent, PlayerQuitEvent), not the real API.
package org.bukkit.event.player

import org.bukkit.entity.Player

/**
 * The message is fixed here, while Bukkit's event lets handlers change it.
 */
class AsyncPlayerChatEvent(val player: Player, val message: String) {
    var isCancelled = false
}

class PlayerQuitEvent(val player: Player)
