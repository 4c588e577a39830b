// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin, not the real API: the server sets its name and data folder.
package org.bukkit.plugin.java

import java.io.File
import java.util.logging.Logger
import org.bukkit.Server
import org.bukkit.command.PluginCommand
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin

abstract class JavaPlugin : Plugin {
    final override lateinit var name: String
        private set
    final override lateinit var server: Server
        private set
    final override lateinit var dataFolder: File
        private set
    final override val logger: Logger by lazy { Logger.getLogger(name) }
    final override var isEnabled = false
        internal set
    private var loadedConfig: FileConfiguration? = null
    val config: FileConfiguration
        get() {
            if (loadedConfig == null) reloadConfig()
            return loadedConfig!!
        }

    internal fun init(server: Server, name: String, dataFolder: File) {
        this.server = server
        this.name = name
        this.dataFolder = dataFolder
    }

    open fun onEnable() {}
    open fun onDisable() {}

    /**
     * Only the data folder's file is read here, whereas Bukkit also sets defaults from the jar's
     * config.yml.
     */
    fun reloadConfig() { loadedConfig = YamlConfiguration.loadConfiguration(File(dataFolder, "config.yml")) }

    fun saveDefaultConfig() = saveResource("config.yml", false)

    /** Copies [path] from the plugin's jar into its data folder, keeping a file already there unless [replace]. */
    fun saveResource(path: String, replace: Boolean) {
        val target = File(dataFolder, path)
        if (target.exists() && !replace) return
        target.parentFile.mkdirs()
        // A resource missing from the jar throws a NullPointerException here, unlike Bukkit's
        // IllegalArgumentException.
        javaClass.classLoader.getResourceAsStream(path)!!.use { input -> target.outputStream().use { input.copyTo(it) } }
    }

    fun getCommand(name: String) = server.commands[name]?.takeIf { it.plugin === this }
}
