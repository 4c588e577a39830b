// Stand-in for PlaceholderAPI, not the real plugin: it fills %player_name% only.
package me.clip.placeholderapi

import org.bukkit.OfflinePlayer

object PlaceholderAPI {
    @JvmStatic fun setPlaceholders(player: OfflinePlayer?, text: String) = text.replace("%player_name%", player?.name.orEmpty())
}
