/*
 * Immutable per-player record of wins, losses and money totals, with derived win percentage and
 * net profit.
 */
package jn.willfrydev.xcoinflip.models

import java.util.UUID

data class PlayerStats(
    val uuid: UUID,
    val wins: Int,
    val losses: Int,
    val totalWon: Double,
    val totalLost: Double,
    val totalWagered: Double
) {
    val winrate: Double get() {
        val totalGames = wins + losses
        if (totalGames == 0) return 0.0
        // Gives a percentage: 3 wins, 1 loss gives 75.0.
        return (wins.toDouble() / totalGames.toDouble()) * 100.0
    }

    val netProfit: Double get() {
        return totalWon - totalLost
    }
}
