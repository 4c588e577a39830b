/*
 * Turns config text into Adventure components. When PlaceholderAPI is loaded and a player is
 * given, placeholders are filled first; the serializer below then parses the colors. The
 * one-argument form never fills placeholders, and the list form converts each line the same way.
 */
package jn.willfrydev.xcoinflip.utils

import jn.willfrydev.xcoinflip.XCoinFlip
import me.clip.placeholderapi.PlaceholderAPI
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.entity.Player

object ColorUtils {
    // Códigos & y colores hex &#rrggbb
    private val serializer = LegacyComponentSerializer.builder().character('&').hexColors().build()

    @JvmStatic
    fun translate(text: String): Component = translate(null, text)

    fun translate(player: Player?, text: String): Component {
        val filled = if (XCoinFlip.hasPAPI && player != null) PlaceholderAPI.setPlaceholders(player, text) else text
        return serializer.deserialize(filled)
    }

    fun translate(player: Player?, lines: List<String>): List<Component> = lines.map { translate(player, it) }
}
