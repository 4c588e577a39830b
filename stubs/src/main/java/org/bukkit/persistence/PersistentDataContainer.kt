// Stand-in for Paper's org.bukkit.persistence (PersistentDataContainer, PersistentDataType), not the real API.
package org.bukkit.persistence

import org.bukkit.NamespacedKey

class PersistentDataContainer {
    private val values = mutableMapOf<NamespacedKey, Any>()
    fun <T : Any> set(key: NamespacedKey, type: PersistentDataType<T>, value: T) { values[key] = value }
    fun <T : Any> get(key: NamespacedKey, type: PersistentDataType<T>): T? = values[key]?.let { type.type.cast(it) }
    fun has(key: NamespacedKey, type: PersistentDataType<*>) = type.type.isInstance(values[key])
    internal fun copy() = PersistentDataContainer().also { it.values += values }
}

/**
 * A class holding one Java type here, whereas in Bukkit PersistentDataType is an interface with
 * separate primitive and complex types.
 */
class PersistentDataType<T : Any> private constructor(val type: Class<T>) {
    companion object {
        @JvmField val INTEGER = PersistentDataType(Int::class.javaObjectType)
        @JvmField val STRING = PersistentDataType(String::class.java)
        @JvmField val LONG = PersistentDataType(Long::class.javaObjectType)
    }
}
