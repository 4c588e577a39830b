/*
 * Builds and opens a paged chest menu of active coinflip games, with every button, title and text
 * read from the plugin's GUI configuration. open works out which slots are reserved for buttons
 * and filler, lays games over the remaining slots page by page, and places fixed items through
 * placeStaticItem. placeStaticItem resolves material, slot, name and lore and hands them to
 * buildStaticItem for placeholder substitution. Each game becomes an item from
 * createActiveGameItem that carries the game id under gameIdKey, and the page shown is kept on the
 * inventory's CoinflipHolder.
 */
package jn.willfrydev.xcoinflip.gui

import jn.willfrydev.xcoinflip.XCoinFlip
import jn.willfrydev.xcoinflip.database.DatabaseManager
import jn.willfrydev.xcoinflip.models.CoinflipGame
import jn.willfrydev.xcoinflip.utils.ColorUtils
import jn.willfrydev.xcoinflip.utils.SkullUtils
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.ItemMeta
import org.bukkit.inventory.meta.SkullMeta
import org.bukkit.persistence.PersistentDataType

/**
 * Keeps no per-viewer state; each call to open rebuilds the inventory from the configuration and
 * the database.
 */
class CoinflipGUI(private val plugin: XCoinFlip, private val dbManager: DatabaseManager) {

    /**
     * Key under which each game item stores its game id as an INTEGER in persistent data; it is
     * public, so code outside this class can read the same key.
     */
    val gameIdKey = NamespacedKey(plugin, "coinflip_game_id")

    /**
     * currentPage is zero-based and may be out of range; it is clamped against the page count
     * before use.
     */
    fun open(player: Player, currentPage: Int = 0) {
        val config = plugin.guiConfig

        val size = config.getInt("GUI.Size", 36)
        val title = ColorUtils.translate(player, config.getString("GUI.Title") ?: "Coinflip")
        val createGameSlot = config.getInt("GUI.CreateGame.Slot", 31)

        val prevSlot = config.getInt("GUI.Pagination.ItemPrevious.Slot", 30)
        val nextSlot = config.getInt("GUI.Pagination.ItemNext.Slot", 32)

        val fillerSlots = if (config.getBoolean("GUI.Filler.Enabled", false)) {
            config.getIntegerList("GUI.Filler.Slots")
        } else emptyList()

        val stats = dbManager.getPlayerStats(player.uniqueId)
        // Stats use the default locale's grouping separators, with amounts rounded to whole
        // numbers and winrate to one decimal. These tokens reach static items only, not game
        // items.
        val placeholders = mapOf(
            "%wins%" to "%,d".format(stats.wins),
            "%losses%" to "%,d".format(stats.losses),
            "%total_won%" to "%,.0f".format(stats.totalWon),
            "%total_lost%" to "%,.0f".format(stats.totalLost),
            "%total_wagered%" to "%,.0f".format(stats.totalWagered),
            "%net_profit%" to "%,.0f".format(stats.netProfit),
            "%winrate%" to "%.1f".format(stats.winrate)
        )

        // Calcular qué espacios están libres para poner las calaveras de juego
        val usedSlots = mutableListOf(createGameSlot, prevSlot, nextSlot)
        usedSlots.addAll(fillerSlots)
        // Every slot not taken by the create button, the two pagination buttons or filler holds a
        // game, in ascending order. With size 36, no filler and slots 31, 30 and 32, this leaves
        // 33 slots. Close, extra and empty-state slots are not excluded, and game items are placed
        // last, so a game takes such a slot when they overlap.
        val availableGameSlots = (0 until size).filter { it !in usedSlots }
        val itemsPerPage = availableGameSlots.size

        // Crear inventario con su holder
        val holder = CoinflipHolder(currentPage)
        // The holder must exist before the inventory is created, so it only gets its inventory
        // reference afterwards.
        val inventory: Inventory = Bukkit.createInventory(holder, size, title)
        holder.inventory = inventory

        val activeGames = dbManager.getActiveGames()
        // Ceiling division with at least one page: 70 games at 33 per page gives 69 / 33 + 1 = 3
        // pages, and 0 games gives 1.
        val totalPages = if (activeGames.isEmpty()) 1 else (activeGames.size - 1) / itemsPerPage + 1

        // Validación de seguridad de la página
        val safePage = currentPage.coerceIn(0, maxOf(0, totalPages - 1))
        // Stores the clamped page, so a request for page 5 when there are 3 pages is shown and
        // recorded as page 2.
        holder.currentPage = safePage

        val hasPrevious = safePage > 0
        val hasNext = safePage < totalPages - 1

        if (config.getBoolean("GUI.Filler.Enabled", false)) {
            fillerSlots.forEach { slot ->
                placeStaticItem(player, inventory, "GUI.Filler", slot, placeholders = placeholders)
            }
        }
        placeStaticItem(player, inventory, "GUI.CreateGame", createGameSlot, placeholders = placeholders)

        // On the first or last page the disabled filler takes the button's slot instead.
        if (hasPrevious) placeStaticItem(player, inventory, "GUI.Pagination.ItemPrevious", prevSlot, placeholders = placeholders)
        else placeStaticItem(player, inventory, "GUI.Pagination.DisabledFiller", prevSlot, placeholders = placeholders)

        if (hasNext) placeStaticItem(player, inventory, "GUI.Pagination.ItemNext", nextSlot, placeholders = placeholders)
        else placeStaticItem(player, inventory, "GUI.Pagination.DisabledFiller", nextSlot, placeholders = placeholders)

        // Botón de Cierre
        val closeSlot = config.getInt("GUI.CloseButton.Slot", -1)
        // -1 is the default and means no close button is placed.
        if (closeSlot != -1) {
            placeStaticItem(player, inventory, "GUI.CloseButton", closeSlot, placeholders = placeholders)
        }

        // Ítems Extra
        val extraItemsList = config.getMapList("GUI.ExtraItems")
        for (i in extraItemsList.indices) {
            // With -1 as the slot, an extra item whose entry has no integer Slot key is skipped by
            // placeStaticItem.
            placeStaticItem(player, inventory, "GUI.ExtraItems", -1, listIndex = i, placeholders = placeholders)
        }

        if (activeGames.isEmpty()) {
            // The empty state appears only when there are no games at all, never for a single
            // empty page.
            val emptySlot = config.getInt("GUI.EmptyState.Slot", 13)
            placeStaticItem(player, inventory, "GUI.EmptyState", emptySlot, placeholders = placeholders)
        } else {
            // On page 2 with 33 per page and 70 games, this takes indexes 66 until 70, four games,
            // into the first four free slots.
            val startIndex = safePage * itemsPerPage
            val endIndex = minOf(startIndex + itemsPerPage, activeGames.size)
            val gamesToShow = activeGames.subList(startIndex, endIndex)

            gamesToShow.forEachIndexed { index, game ->
                val slot = availableGameSlots[index]
                if (slot < size) {
                    val item = createActiveGameItem(player, game)
                    inventory.setItem(slot, item)
                }
            }
        }

        player.openInventory(inventory)
    }

    /**
     * Chooses the base item from GUI.ActiveGameItem.Material: the creator's head for
     * %player_head%, a textured head for a basehead- value, or else the named material, with PAPER
     * when the name is unknown.
     */
    private fun createActiveGameItem(player: Player, game: CoinflipGame): ItemStack {
        val config = plugin.guiConfig

        val materialStr = config.getString("GUI.ActiveGameItem.Material", "%player_head%") ?: "%player_head%"

        lateinit var item: ItemStack
        var meta: ItemMeta?

        if (materialStr.equals("%player_head%", ignoreCase = true)) {
            item = ItemStack(Material.PLAYER_HEAD)
            val skullMeta = item.itemMeta as SkullMeta
            // Sets the head by the creator's name through a deprecated API, hence the suppression.
            @Suppress("DEPRECATION")
            skullMeta.owner = game.playerName
            meta = skullMeta
        } else if (materialStr.startsWith("basehead-", ignoreCase = true)) {
            // Drops the nine-character basehead- prefix, leaving the texture value.
            val base64Texture = materialStr.substring(9)
            item = SkullUtils.getSkullFromBase64(base64Texture)
            meta = item.itemMeta
        } else {
            val mat = try { Material.valueOf(materialStr.uppercase()) } catch (e: Exception) { Material.PAPER }

            item = ItemStack(mat)
            meta = item.itemMeta
        }

        // When the item has no meta it is returned bare, without name, lore or game id.
        if (meta != null) {
            val nameFmt = config.getString("GUI.ActiveGameItem.Name", "&#f0f0f0Juego &#404040➔ &#55ff55%player%")!!
            meta.displayName(ColorUtils.translate(player, nameFmt.replace("%player%", game.playerName)))

            // The creator sees the cancel text and everyone else the play text, so the same game
            // reads differently per viewer.
            val actionText = if (player.uniqueId == game.playerUuid) {
                config.getString("GUI.ActiveGameItem.ActionCancel", "&#ff5555➔ ¡Click para cancelar!")!!
            } else {
                config.getString("GUI.ActiveGameItem.ActionPlay", "&#ffff55➔ ¡Click para jugar!")!!
            }

            val formattedAmount = "%,.0f".format(game.amount)

            var loreFmt = config.getStringList("GUI.ActiveGameItem.Lore")
            // A missing or empty lore list falls back to a built-in layout that still uses the
            // %amount% and %action% tokens.
            if (loreFmt.isEmpty()) {
                loreFmt = listOf("&#8a8a8a▪ Cantidad: &#55ff55$%amount%", "", "%action%")
            }

            val finalLore = loreFmt.map { line -> line.replace("%amount%", formattedAmount).replace("%action%", actionText) }
            meta.lore(ColorUtils.translate(player, finalLore))

            // Tags the item with the game id so a clicked item identifies its game.
            meta.persistentDataContainer.set(gameIdKey, PersistentDataType.INTEGER, game.id)
            item.itemMeta = meta
        }
        return item
    }

    /**
     * Reads a config section at configPath, or, when listIndex is not -1, the entry at that index
     * of the list at configPath. Places nothing when the material is missing or the resolved slot
     * lies outside the inventory.
     */
    private fun placeStaticItem(
        player: Player,
        inventory: Inventory,
        configPath: String,
        slotOverride: Int,
        listIndex: Int = -1,
        placeholders: Map<String, String> = emptyMap()
    ) {
        val config = plugin.guiConfig

        val materialName: String?
        val slot: Int
        val name: String
        val lore: List<String>
        val base64Name: String?
        if (listIndex != -1) {
            val mapList = config.getMapList(configPath)
            if (listIndex >= mapList.size) return
            @Suppress("UNCHECKED_CAST")
            val itemMap = mapList[listIndex] as Map<String, Any>

            materialName = itemMap["Material"] as? String
            // A list entry's own integer Slot wins; slotOverride is only the fallback.
            slot = (itemMap["Slot"] as? Int) ?: slotOverride
            name = (itemMap["Name"] as? String) ?: " "
            @Suppress("UNCHECKED_CAST")
            lore = (itemMap["Lore"] as? List<String>) ?: emptyList()
            base64Name = itemMap["Base64"] as? String
        } else {
            materialName = config.getString("$configPath.Material")
            // For a section it is the reverse: a slotOverride other than -1 wins over the
            // configured Slot.
            slot = if (slotOverride != -1) slotOverride else config.getInt("$configPath.Slot", -1)
            name = config.getString("$configPath.Name", " ")!!
            lore = config.getStringList("$configPath.Lore")
            base64Name = config.getString("$configPath.Base64")
        }

        if (materialName == null || slot < 0 || slot >= inventory.size) return

        lateinit var itemStack: ItemStack
        if (materialName.startsWith("basehead-", ignoreCase = true)) {
            val base64Texture = materialName.substring(9)
            itemStack = SkullUtils.getSkullFromBase64(base64Texture)
            itemStack = buildStaticItem(player, itemStack, name, lore, placeholders)
        } else if (materialName.equals("PLAYER_HEAD", ignoreCase = true) && !base64Name.isNullOrEmpty()) {
            itemStack = SkullUtils.getSkullFromBase64(base64Name)
            itemStack = buildStaticItem(player, itemStack, name, lore, placeholders)
        } else {
            // Material.valueOf throws on an unknown name, which yields a red stained glass pane.
            val mat = try { Material.valueOf(materialName.uppercase()) } catch (e: Exception) { Material.RED_STAINED_GLASS_PANE }
            itemStack = buildStaticItem(player, ItemStack(mat), name, lore, placeholders)
        }
        inventory.setItem(slot, itemStack)
    }

    /**
     * Modifies and returns the same ItemStack, or returns it unchanged when it has no meta.
     */
    private fun buildStaticItem(player: Player, base: ItemStack, name: String, lore: List<String>, placeholders: Map<String, String>): ItemStack {
        val meta = base.itemMeta ?: return base
        var finalName = name
        // Tokens are replaced one after another in map order; a name with no tokens passes through
        // as is.
        placeholders.forEach { (key, value) -> finalName = finalName.replace(key, value) }
        meta.displayName(ColorUtils.translate(player, finalName))

        // An empty lore leaves the base item's lore untouched.
        if (lore.isNotEmpty()) {
            val finalLore = lore.map { line ->
                var translatedLine = line
                placeholders.forEach { (key, value) -> translatedLine = translatedLine.replace(key, value) }
                translatedLine
            }
            meta.lore(ColorUtils.translate(player, finalLore))
        }
        base.itemMeta = meta
        return base
    }
}
