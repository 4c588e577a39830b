/*
 * Looks up a path in the plugin's messages config, replaces placeholder keys by plain text
 * substitution, passes the text to ColorUtils.translate (with the sender as player when it is one)
 * and sends it. A path holding a list sends one chat line per entry, while a single string is sent
 * once. sendMessage puts the configured Prefix before single strings only, and sendRawMessage
 * never adds a prefix.
 */
package jn.willfrydev.xcoinflip.utils

import jn.willfrydev.xcoinflip.XCoinFlip
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

object MessageUtils {
    /**
     * A missing or empty single-string path sends nothing, and list entries never get the prefix.
     */
    fun sendMessage(plugin: XCoinFlip, sender: CommandSender, path: String, placeholders: Map<String, String> = emptyMap()) {
        val config = plugin.messagesConfig
        val prefix = config.getString("Prefix", "") ?: ""
        val player = sender as? Player
        
        if (config.isList(path)) {
            val lines = config.getStringList(path)
            for (line in lines) {
                var msg = line
                
                // Keys are replaced literally in map order, so a value that contains a later key
                // is rewritten too; "%amount%" -> "50" turns "Won %amount%" into "Won 50".
                for ((k, v) in placeholders) {
                    msg = msg.replace(k, v)
                }
                
                // Whitespace-only lines are sent as an empty line without translation, which keeps
                // blank spacer lines in list messages.
                if (msg.trim().isEmpty()) {
                    sender.sendMessage("")
                    continue
                }
                
                val translatedMsg = ColorUtils.translate(player, msg)
                sender.sendMessage(translatedMsg)
            }
        } else {
            // With the "" default, an absent path gives an empty string and the next check
            // returns.
            var msg = config.getString(path, "") ?: return
            if (msg.isEmpty()) return
            
            for ((k, v) in placeholders) {
                msg = msg.replace(k, v)
            }
            // Prefix, "&r" and message are joined first, so one translate call handles all three.
            msg = prefix + "&r" + msg
            
            val translatedMsg = ColorUtils.translate(player, msg)
            sender.sendMessage(translatedMsg)
        }
    }

    /**
     * Unlike sendMessage, whitespace-only list lines are not special-cased here and still go
     * through translate.
     */
    fun sendRawMessage(plugin: XCoinFlip, sender: CommandSender, path: String, placeholders: Map<String, String> = emptyMap()) {
        val config = plugin.messagesConfig
        val player = sender as? Player
        
        if (config.isList(path)) {
            val lines = config.getStringList(path)
            for (line in lines) {
                var msg = line
                
                for ((k, v) in placeholders) {
                    msg = msg.replace(k, v)
                }
                
                val translatedMsg = ColorUtils.translate(player, msg)
                sender.sendMessage(translatedMsg)
            }
        } else {
            var msg = config.getString(path, "") ?: return
            if (msg.isEmpty()) return
            
            for ((k, v) in placeholders) {
                msg = msg.replace(k, v)
            }
            
            val translatedMsg = ColorUtils.translate(player, msg)
            sender.sendMessage(translatedMsg)
        }
    }
}
