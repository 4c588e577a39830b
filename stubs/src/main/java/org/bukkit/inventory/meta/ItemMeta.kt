// Stand-in for Paper's org.bukkit.inventory.meta (ItemMeta, SkullMeta), not the real API.
package org.bukkit.inventory.meta

import com.destroystokyo.paper.profile.PlayerProfile
import net.kyori.adventure.text.Component
import org.bukkit.persistence.PersistentDataContainer

open class ItemMeta {
    var name: Component? = null
    var lore: List<Component>? = null
    var persistentDataContainer = PersistentDataContainer()
        private set

    /**
     * This stub has only the setter and keeps the name in `name`, whereas Paper's no-argument
     * displayName() reads it.
     */
    fun displayName(name: Component?) { this.name = name }
    fun lore(lore: List<Component>?) { this.lore = lore }

    open fun copy(): ItemMeta = copyInto(ItemMeta())

    protected fun <M : ItemMeta> copyInto(target: M) = target.also {
        it.name = name
        it.lore = lore
        it.persistentDataContainer = persistentDataContainer.copy()
    }
}

class SkullMeta : ItemMeta() {
    var owner: String? = null
    var playerProfile: PlayerProfile? = null

    override fun copy() = copyInto(SkullMeta()).also {
        it.owner = owner
        it.playerProfile = playerProfile
    }
}
