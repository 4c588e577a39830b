// Stand-in for Paper's org.bukkit.command, not the real API: commands come from plugin.yml's commands.
package org.bukkit.command

import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin

interface CommandSender {
    val name: String
    val isOp: Boolean
    fun sendMessage(message: String)
    fun sendMessage(message: Component) = sendMessage(Bukkit.getServer().plain(message))
    fun hasPermission(permission: String): Boolean
}

interface ConsoleCommandSender : CommandSender

open class Command(val name: String)

class PluginCommand(name: String, val plugin: Plugin) : Command(name) {
    /**
     * Starts as null in this stub, unlike Bukkit, where a command's executor defaults to its
     * owning plugin.
     */
    var executor: CommandExecutor? = null
    var tabCompleter: TabCompleter? = null
}

interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean
}

interface TabCompleter {
    fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<out String>): List<String>?
}
