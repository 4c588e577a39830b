// Stand-in for Paper's org.bukkit.entity (Player, HumanEntity), not the real API: a player joined on the console host.
package org.bukkit.entity

import java.util.UUID
import net.kyori.adventure.text.Component
import org.bukkit.OfflinePlayer
import org.bukkit.Server
import org.bukkit.command.CommandSender
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryView

interface HumanEntity {
    fun openInventory(inventory: Inventory): InventoryView?
    fun closeInventory()
}

class Player(private val server: Server, override val name: String, override val uniqueId: UUID) :
    CommandSender, OfflinePlayer, HumanEntity {
    override var isOp = false
    /** Every message and action bar this player was sent, as plain text. */
    val received = mutableListOf<String>()
    var openView: InventoryView? = null
    override val player get() = takeIf { server.player(name) === it }

    override fun sendMessage(message: String) {
        received += message
        server.print(name, message)
    }

    fun sendActionBar(message: Component) = sendMessage("[action bar] " + server.plain(message))

    /** Permissions are granted to operators only. */
    override fun hasPermission(permission: String) = isOp

    fun performCommand(command: String) = server.dispatch(this, command)

    /** Opens [inventory], closing the menu open before it as the server does. */
    override fun openInventory(inventory: Inventory): InventoryView {
        closeInventory()
        return InventoryView(inventory, this).also {
            openView = it
            server.show(this, inventory)
        }
    }

    override fun closeInventory() {
        val view = openView ?: return
        openView = null
        server.pluginManager.callEvent(InventoryCloseEvent(view))
    }
}
