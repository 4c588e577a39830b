/*
 * One open game: its id, creator and stake.
 */
package jn.willfrydev.xcoinflip.models

import java.util.UUID

data class CoinflipGame(
    val id: Int,
    val playerUuid: UUID,
    val playerName: String,
    val amount: Double
)
