/*
 * Drives the amount menu through the test server: reaching it from the games menu, adjusting and
 * remembering the amount, typing it in chat, and turning it into a stored game. scheduler.tick(1)
 * follows each step that the plugin completes on a later tick, such as reopening the menu after a
 * chat answer.
 */
package jn.willfrydev.xcoinflip

import jn.willfrydev.xcoinflip.gui.CreateGUI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CreateMenuTest : ServerTest() {
    private val createTitle = "Crear juego ▸ Cantidad"
    /**
     * Matches ServerTest.menu's "material | name | lore" text for the summary item in slot 4, for
     * example summary("10,000").
     */
    private fun summary(amount: String) = "OAK_SIGN | Resumen de apuesta | Cantidad: $$amount"

    @Test
    fun `create button and empty state open the create menu, where adjust items change the amount`() {
        val steve = join("Steve")
        steve.run("cf")
        steve.click(13)
        assertEquals(createTitle, steve.title())
        assertEquals(summary("0"), steve.menu()[4])
        steve.click(15)
        steve.click(16)
        steve.click(11)
        // Together, slots 15, 16 and 11 raise the amount from 0 to 10,000.
        assertEquals(summary("10,000"), steve.menu()[4])

        steve.run("cf")
        steve.click(31)
        // Reopening through /cf keeps the remembered amount, while leaving through slot 18 and
        // coming back resets it to 0.
        assertEquals(summary("10,000"), steve.menu()[4])
        steve.click(18)
        assertEquals("Coinflip ▸ Juegos", steve.title())
        steve.click(31)
        assertEquals(summary("0"), steve.menu()[4])
    }

    @Test
    fun `the custom item takes the amount from the next chat line`() {
        val steve = join("Steve")
        val bob = join("Bob")
        steve.run("cf")
        steve.click(31)
        steve.click(13)
        // Asking for a typed amount closes the menu so the player can chat.
        assertNull(steve.openView)
        assertEquals("[xCoinFlip] Escribe en el chat la cantidad que quieres apostar (o cancelar para salir).", steve.received.last())
        server.chat(steve, "2.5k")
        server.scheduler.tick(1)
        assertEquals(summary("2,500"), steve.menu()[4])
        // The answer line is not broadcast, so other players see nothing.
        assertTrue(bob.received.isEmpty())

        steve.click(13)
        server.chat(steve, "hola")
        assertEquals("[xCoinFlip] Cantidad inválida. Inténtalo de nuevo con /cf", steve.received.last())
        server.chat(steve, "5k")
        // One invalid line ends the prompt, so the next line is ordinary public chat.
        assertEquals("<Steve> 5k", bob.received.last())

        steve.run("cf")
        steve.click(31)
        steve.click(13)
        server.chat(steve, "cancelar")
        assertEquals("[xCoinFlip] Cancelado.", steve.received.last())
        // Cancelling also forgets the amount picked so far.
        assertFalse(steve.uniqueId in CreateGUI.playerAmounts)

        steve.run("cf")
        steve.click(31)
        // Clicking 15 first leaves a nonzero amount, so its removal on quit can be checked.
        steve.click(15)
        steve.click(13)
        server.quit(steve)
        val back = join("Steve")
        server.chat(back, "5k")
        // After rejoining, the old prompt is gone and chat is public again.
        assertEquals("<Steve> 5k", bob.received.last())
        assertFalse(back.uniqueId in CreateGUI.playerAmounts)
    }

    @Test
    fun `finalize refuses an amount out of bounds, else creates the game as the command does`() {
        val steve = join("Steve", 10000.0)
        val bob = join("Bob")
        steve.run("cf")
        steve.click(31)
        steve.click(22)
        // The amount is still 0 here, below the 1,000 minimum.
        assertEquals("[xCoinFlip] La cantidad mínima es 1,000.", steve.received.last())
        steve.click(13)
        server.chat(steve, "20m")
        server.scheduler.tick(1)
        steve.click(22)
        assertEquals("[xCoinFlip] La cantidad máxima es 10,000,000.", steve.received.last())
        // A refusal leaves the amount menu open.
        assertEquals(createTitle, steve.title())

        steve.click(13)
        server.chat(steve, "5k")
        server.scheduler.tick(1)
        steve.click(22)
        assertNull(steve.openView)
        // The balance and the stored game are checked after a tick, so work the plugin defers to
        // the next tick has run.
        server.scheduler.tick(1)
        assertEquals(5000.0, balance(steve))
        assertEquals(listOf(5000.0), plugin.dbManager.getActiveGames().map { it.amount })
        assertEquals("[action bar] Steve creó un coinflip de $5,000", bob.received.last())
    }
}
