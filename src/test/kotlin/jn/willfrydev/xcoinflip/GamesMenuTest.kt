/*
 * Checks /cf and the games menu through the test server. It covers creating games from typed
 * amounts and every refusal, listing games newest first with the player's stats, paging,
 * cancelling with a refund, the empty-state slot, item protection in menus, the stats menu,
 * permissions, reload, tab completion and textured heads. edit rewrites a file in the plugin's
 * data folder, so a change shows only after a reload.
 */
package jn.willfrydev.xcoinflip

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GamesMenuTest : ServerTest() {
    /**
     * If the from text is not in the file, the file stays unchanged.
     */
    private fun edit(file: String, from: String, to: String) =
        File(plugin.dataFolder, file).let { it.writeText(it.readText().replace(from, to)) }

    @Test
    fun `create takes the money, stores the game and tells everyone`() {
        val steve = join("Steve", 3_000_000.0)
        val alex = join("Alex")
        // The amount may be written plain, with k, with m and a decimal, or with comma grouping;
        // each is echoed with grouping.
        for ((input, shown) in listOf("5000" to "5,000", "5k" to "5,000", "2.5m" to "2,500,000", "1,000" to "1,000")) {
            steve.run("cf create $input")
            assertTrue("[xCoinFlip] Has creado un juego de $$shown." in steve.received, input)
        }
        // 5,000 + 5,000 + 2,500,000 + 1,000 = 2,511,000 taken in total.
        assertEquals(3_000_000.0 - 2_511_000.0, balance(steve))
        // Games are listed newest first, so the last one created, 1,000, comes first.
        assertEquals(listOf(1000.0, 2_500_000.0, 5000.0, 5000.0), plugin.dbManager.getActiveGames().map { it.amount })
        assertEquals("[action bar] Steve creó un coinflip de $1,000", alex.received.last())
    }

    @Test
    fun `create refuses a bad amount, the console and a game it cannot store`() {
        val steve = join("Steve", 5000.0)
        // An empty amount gives the usage line. 0 counts as invalid rather than below the minimum.
        // 6k exceeds the 5,000 balance.
        val refusals = mapOf(
            "" to "Uso: /cf create <cantidad>", "abc" to "Cantidad inválida.", "0" to "Cantidad inválida.",
            "500" to "La cantidad mínima es $1,000.", "20m" to "La cantidad máxima es $10,000,000.",
            "6k" to "No tienes suficiente dinero."
        )
        for ((input, line) in refusals) {
            steve.run("cf create $input")
            assertEquals("[xCoinFlip] $line", steve.received.last(), input)
        }
        // The console cannot create a game; nothing changes in money or games.
        server.dispatch(server.consoleSender, "cf create 5k")
        assertEquals(5000.0, balance(steve))
        assertTrue(plugin.dbManager.getActiveGames().isEmpty())

        plugin.dbManager.close()
        steve.run("cf create 5k")
        // The failure message has no prefix, and the balance below stays 5,000.
        assertEquals("Error: No se pudo guardar el juego.", steve.received.last())
        assertEquals(5000.0, balance(steve))
    }

    @Test
    fun `menu lists games newest first as play or cancel, with the stats and the empty state`() {
        val steve = join("Steve", 10000.0)
        val alex = join("Alex", 10000.0)
        alex.run("cf")
        // With no games, slot 13 shows the empty-state item.
        assertEquals("PAPER | No hay juegos abiertos | ¡Haz click para crear uno!", alex.menu()[13])
        server.dispatch(server.consoleSender, "cf")
        assertTrue("[CONSOLE] Solo jugadores pueden abrir el menú." in printed)

        steve.run("cf create 1k")
        alex.run("cf create 2k")
        // One win with a 1,000 pot gives a net gain of 1,000 and a 100.0% win rate in slot 27.
        plugin.dbManager.updatePlayerStats(steve.uniqueId, true, 500.0, 1000.0)
        steve.run("cf menu")
        val menu = steve.menu()
        assertEquals("PLAYER_HEAD | Juego ➔ Alex | ▪ Cantidad: $2,000 |  | ➔ ¡Click para jugar!", menu[0])
        // Another player's game offers to play, while the viewer's own game offers to cancel.
        assertEquals("PLAYER_HEAD | Juego ➔ Steve | ▪ Cantidad: $1,000 |  | ➔ ¡Click para cancelar!", menu[1])
        assertTrue(menu[27]!!.contains("Victorias: 1 Derrotas: 0 | Ganancia neta: $1,000 | Tasa de victoria: 100.0%"))
        // With games listed, slot 13 is not the empty state.
        assertNull(menu[13])
    }

    @Test
    fun `arrows page through the games and a cancelled game is refunded on the same page`() {
        val steve = join("Steve", 29000.0)
        // 29 games fill page one's 27 slots and put 2 on page two.
        repeat(29) { steve.run("cf create 1k") }
        steve.run("cf")
        assertTrue(steve.menu()[30]!!.startsWith("GRAY_STAINED_GLASS_PANE"))
        steve.click(32)
        // On page two, 30 is a back arrow and 32 is a plain pane, since no next page exists.
        assertTrue(steve.menu()[30]!!.startsWith("ARROW"))
        assertTrue(steve.menu()[32]!!.startsWith("GRAY_STAINED_GLASS_PANE"))
        steve.click(32)
        // Clicking next on the last page stays there.
        assertEquals(2, (0..26).count { it in steve.menu() })

        steve.click(1)
        assertEquals("[xCoinFlip] Has cancelado tu juego. Se te devolvió el dinero.", steve.received.last())
        // 29,000 − 29,000 + the 1,000 refund = 1,000.
        assertEquals(1000.0, balance(steve))
        assertEquals(28, plugin.dbManager.getActiveGames().size)
        // After the cancel, the menu is redrawn on page two, now with one game.
        assertTrue(steve.menu()[30]!!.startsWith("ARROW"))
        assertEquals(1, (0..26).count { it in steve.menu() })
        steve.click(30)
        assertEquals(27, (0..26).count { it in steve.menu() })
    }

    @Test
    fun `a game on the empty-state slot is played, not taken for the empty state`() {
        val steve = join("Steve", 14000.0)
        val alex = join("Alex", 1000.0)
        // Fourteen games reach slot 13, so that slot holds a game.
        repeat(14) { steve.run("cf create 1k") }
        alex.run("cf")
        alex.click(13)
        assertEquals("Lanzando la moneda...", alex.title())
        // Playing that game took Alex's whole 1,000.
        assertEquals(0.0, balance(alex))
    }

    @Test
    fun `the close button closes and no click moves an item in the plugin's menus`() {
        val steve = join("Steve", 1000.0)
        steve.run("cf")
        steve.click(28)
        steve.click(13)
        // 13 is the empty state, which opens the amount menu, and 4 is its summary item.
        steve.click(4)
        steve.run("cf stats")
        steve.click(13)
        steve.run("cf")
        // 35 is the close button.
        steve.click(35)
        assertNull(steve.openView)
        assertFalse("took the item" in printed)
    }

    @Test
    fun `stats menu shows the player's record`() {
        val steve = join("Steve")
        plugin.dbManager.updatePlayerStats(steve.uniqueId, true, 5000.0, 10000.0)
        plugin.dbManager.updatePlayerStats(steve.uniqueId, false, 1000.0, 2000.0)
        steve.run("cf stats")
        assertEquals("Estadísticas ▸ Steve", steve.title())
        // Net gain is won minus lost: 10,000 − 1,000 = 9,000. Wagered is 5,000 + 1,000. One win in
        // two games gives 50.0%.
        assertEquals(
            "PLAYER_HEAD | ▸ Estadísticas de Steve | Victorias: 1 | Derrotas: 1 | Ganado: $10,000 | Perdido: $1,000" +
                " | Apostado: $6,000 | Ganancia neta: $9,000 | Tasa de victoria: 50.0%",
            steve.menu()[13]
        )
    }

    @Test
    fun `help, reload and the use permission follow the admin rights`() {
        val steve = join("Steve")
        val admin = join("Admin").also { it.isOp = true }
        steve.run("cf help")
        // The help shown to a non-admin lists no reload line.
        assertFalse(steve.received.any { "reload" in it })
        admin.run("cf nada")
        // An unknown subcommand shows the help, whose last line for an admin is reload.
        assertEquals("/cf reload - Recarga la configuración", admin.received.last())

        steve.run("cf reload")
        assertEquals("[xCoinFlip] No tienes permiso para hacer eso.", steve.received.last())
        edit("gui/gui.yml", "Coinflip &#404040▸ Juegos", "Apuestas")
        // The files are changed before reloading: the menu title, and a use permission that Steve
        // lacks.
        edit("config.yml", "UseCommand: \"default\"", "UseCommand: \"xcoinflip.use\"")
        admin.run("cf reload")
        assertEquals("[xCoinFlip] Configuración recargada.", admin.received.last())
        admin.run("cf")
        assertEquals("Apuestas", admin.title())
        steve.run("cf")
        assertEquals("[xCoinFlip] No tienes permiso para hacer eso.", steve.received.last())
        assertNull(steve.openView)
    }

    @Test
    fun `tab completes subcommands, reload for admins only, and amounts`() {
        val steve = join("Steve")
        val admin = join("Admin").also { it.isOp = true }
        // Subcommands come in this order, with reload left out for non-admins.
        assertEquals(listOf("help", "menu", "stats", "create"), server.tabComplete(steve, "cf "))
        assertEquals(listOf("reload"), server.tabComplete(admin, "cf r"))
        // Amounts complete by what was typed, so 1m gives only 1m.
        assertEquals(listOf("1m", "10m"), server.tabComplete(steve, "cf create 1m").plus(server.tabComplete(steve, "cf create 10m")))
    }

    @Test
    fun `a basehead material shows as a textured head`() {
        val texture = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYWJjIn19fQ=="
        // basehead- followed by a texture value replaces the create button's material.
        edit("gui/gui.yml", "Material: EMERALD", "Material: \"basehead-$texture\"")
        plugin.reloadPlugin()
        val steve = join("Steve")
        steve.run("cf")
        // The create button in slot 31 becomes a head with a profile, not a named owner.
        assertTrue("31: PLAYER_HEAD \"Crear juego\" (textured head)" in printed)
        assertFalse("Exception" in printed)
    }
}
