/*
 * Plays whole games through the test server: a creator opens a game with /cf create, a second
 * player joins from slot 0 of the menu, and ticks run the animation to its end. The tests check
 * the payout, the stats, the messages, the randomness of the winner, an offline creator, and the
 * two refusals to join. Forty ticks are relied on to cover every flip plus the settling run.
 */
package jn.willfrydev.xcoinflip

import jn.willfrydev.xcoinflip.listeners.CoinflipListener
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FlipTest : ServerTest() {
    private val flipTitle = "Lanzando la moneda..."

    @Test
    fun `joining a game flips the coin, pays the winner the pot and records both players`() {
        val steve = join("Steve", 20000.0)
        val alex = join("Alex", 20000.0)
        steve.run("cf create 5k")
        alex.run("cf")
        alex.click(0)

        // Joining removes the game from the open list at once and takes the joiner's stake.
        assertTrue(plugin.dbManager.getActiveGames().isEmpty())
        assertEquals(15000.0, balance(alex))
        // The creator watches the same animation.
        assertEquals(flipTitle, steve.title())
        alex.click(13)
        alex.closeInventory()
        server.scheduler.tick(1)
        assertEquals(flipTitle, alex.title())
        // The coin-slot click takes nothing, and closing does not stick: a tick later the
        // animation is open again.
        assertTrue("took the item" !in printed)

        server.scheduler.tick(40)
        assertNull(alex.openView)
        assertNull(steve.openView)
        // The winner is random, so the richer player is taken as the winner.
        val (winner, loser) = if (balance(steve) > balance(alex)) steve to alex else alex to steve
        assertEquals(25000.0, balance(winner))
        // 20,000 less the 5,000 stake gives 15,000; the winner also gets the 10,000 pot, giving
        // 25,000.
        assertEquals(15000.0, balance(loser))
        with(plugin.dbManager.getPlayerStats(winner.uniqueId)) {
            // totalWon records the 10,000 pot, while totalWagered records the 5,000 stake.
            assertEquals(listOf(1.0, 0.0, 10000.0, 0.0, 5000.0), listOf(wins, losses, totalWon, totalLost, totalWagered).map { it.toDouble() })
        }
        with(plugin.dbManager.getPlayerStats(loser.uniqueId)) {
            assertEquals(listOf(0.0, 1.0, 0.0, 5000.0, 5000.0), listOf(wins, losses, totalWon, totalLost, totalWagered).map { it.toDouble() })
        }
        assertEquals("[xCoinFlip] ¡Has ganado $5,000 contra ${loser.name}!", winner.received.last())
        assertEquals("[xCoinFlip] Has perdido $5,000 contra ${winner.name}.", loser.received.last())
        assertFalse(alex.uniqueId in CoinflipListener.activeTransactions)
    }

    @Test
    fun `either player can win, and the joiner can join again after each flip`() {
        val steve = join("Steve", 100000.0)
        val alex = join("Alex", 100000.0)
        val winners = mutableSetOf<String>()
        repeat(30) {
            val before = balance(steve)
            steve.run("cf create 1k")
            alex.run("cf")
            alex.click(0)
            server.scheduler.tick(40)
            winners += if (balance(steve) > before) "Steve" else "Alex"
        }
        // One side wins all 30 rounds with a chance of only 2 in 2^30.
        assertEquals(setOf("Steve", "Alex"), winners)
        // Each round moves 1,000 from loser to winner, so the total is unchanged.
        assertEquals(200000.0, balance(steve) + balance(alex))
    }

    @Test
    fun `an offline creator is still paid and recorded`() {
        val steve = join("Steve", 20000.0)
        val alex = join("Alex", 20000.0)
        steve.run("cf create 5k")
        server.quit(steve)
        alex.run("cf")
        alex.click(0)
        server.scheduler.tick(40)

        assertEquals(40000.0, server.economy.balance(steve.uniqueId) + balance(alex))
        // The offline creator gets exactly one result recorded.
        assertEquals(1, plugin.dbManager.getPlayerStats(steve.uniqueId).let { it.wins + it.losses })
    }

    @Test
    fun `a game is not joined without the money, nor once another player took it`() {
        val steve = join("Steve", 20000.0)
        val alex = join("Alex", 1000.0)
        val bob = join("Bob", 20000.0)
        steve.run("cf create 5k")
        alex.run("cf")
        alex.click(0)
        assertEquals("[xCoinFlip] No tienes suficiente dinero.", alex.received.last())
        assertEquals(1, plugin.dbManager.getActiveGames().size)
        // A refused join takes nothing and leaves the game open.
        assertEquals(1000.0, balance(alex))

        server.economy.depositPlayer(alex, 10000.0)
        alex.run("cf")
        bob.run("cf")
        bob.click(0)
        // Alex's menu was opened before Bob joined, so its slot 0 points to a game that is gone.
        alex.click(0)
        assertEquals("[xCoinFlip] Ese juego ya no existe.", alex.received.last())
        // The 1,000 plus the 10,000 deposit is untouched.
        assertEquals(11000.0, balance(alex))
    }
}
