// Stand-in for Paper's org.bukkit.plugin (Plugin, PluginManager, ServicesManager, RegisteredServiceProvider), not the real API.
package org.bukkit.plugin

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.logging.Logger
import org.bukkit.Server
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.plugin.java.JavaPlugin

interface Plugin {
    val name: String
    val server: Server
    val dataFolder: File
    val logger: Logger
    val isEnabled: Boolean
}

class PluginManager {
    internal val plugins = mutableListOf<JavaPlugin>()
    private val handlers = mutableListOf<Triple<Plugin, Listener, Method>>()

    fun getPlugin(name: String): Plugin? = plugins.find { it.name == name }

    fun registerEvents(listener: Listener, plugin: Plugin) {
        listener.javaClass.methods.filter { it.isAnnotationPresent(EventHandler::class.java) }
            .forEach { handlers += Triple(plugin, listener, it) }
    }

    fun disablePlugin(plugin: Plugin) {
        if (plugin !is JavaPlugin || !plugin.isEnabled) return
        plugin.isEnabled = false
        plugin.onDisable()
        // Only the event handlers are dropped here, whereas Bukkit also cancels the plugin's tasks
        // and unregisters its services.
        handlers.removeAll { it.first === plugin }
    }

    /** Calls each handler whose parameter takes [event]; a handler's exception reaches the caller. */
    fun callEvent(event: Any) = handlers.toList().filter { it.third.parameterTypes[0].isInstance(event) }.forEach {
        // Bukkit logs a handler's exception instead of passing it on.
        try { it.third.invoke(it.second, event) } catch (e: InvocationTargetException) { throw e.cause!! }
    }
}

class RegisteredServiceProvider<T>(val provider: T)

class ServicesManager {
    private val providers = mutableMapOf<Class<*>, RegisteredServiceProvider<*>>()

    fun <T : Any> register(service: Class<T>, provider: T) { providers[service] = RegisteredServiceProvider(provider) }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getRegistration(service: Class<T>) = providers[service] as RegisteredServiceProvider<T>?
}
