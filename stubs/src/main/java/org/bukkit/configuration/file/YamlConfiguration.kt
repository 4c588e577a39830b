// Stand-in for Paper's org.bukkit.configuration.file (FileConfiguration, YamlConfiguration) over SnakeYAML, not the real API.
package org.bukkit.configuration.file

import java.io.File
import org.yaml.snakeyaml.Yaml

open class FileConfiguration(private val root: Map<*, *>) {
    /** The value at a dotted [path], or null. */
    fun get(path: String): Any? = path.split('.').fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }
    fun contains(path: String) = get(path) != null
    fun isSet(path: String) = get(path) != null
    fun isList(path: String) = get(path) is List<*>
    @JvmOverloads fun getString(path: String, def: String? = null) = get(path)?.toString() ?: def
    @JvmOverloads fun getInt(path: String, def: Int = 0) = (get(path) as? Number)?.toInt() ?: def
    @JvmOverloads fun getDouble(path: String, def: Double = 0.0) = (get(path) as? Number)?.toDouble() ?: def
    @JvmOverloads fun getBoolean(path: String, def: Boolean = false) = get(path) as? Boolean ?: def
    /**
     * Only number elements are kept here, whereas Bukkit also converts numeric strings in the
     * list.
     */
    fun getIntegerList(path: String) = list(path).mapNotNull { (it as? Number)?.toInt() }
    /**
     * Any non-null element becomes text here, whereas Bukkit keeps only strings and primitive
     * wrappers.
     */
    fun getStringList(path: String) = list(path).mapNotNull { it?.toString() }
    fun getMapList(path: String) = list(path).filterIsInstance<Map<*, *>>()
    private fun list(path: String) = get(path) as? List<*> ?: emptyList<Any>()
}

class YamlConfiguration(root: Map<*, *>) : FileConfiguration(root) {
    companion object {
        /** Reads [file]; a missing file gives an empty configuration. */
        @JvmStatic fun loadConfiguration(file: File) = if (file.exists()) parse(file.readText()) else YamlConfiguration(emptyMap<Any, Any>())
        fun parse(text: String) = YamlConfiguration(Yaml().load<Map<*, *>?>(text) ?: emptyMap<Any, Any>())
    }
}
