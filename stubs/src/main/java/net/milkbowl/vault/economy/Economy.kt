// Stand-in for Vault's Economy service, not the real Vault: the console host registers an in-memory one.
package net.milkbowl.vault.economy

import org.bukkit.OfflinePlayer

/**
 * Withdraw and deposit return Boolean here; Vault returns EconomyResponse.
 */
interface Economy {
    fun has(player: OfflinePlayer, amount: Double): Boolean
    /** Takes [amount]; false, with nothing taken, when the balance is short. */
    fun withdrawPlayer(player: OfflinePlayer, amount: Double): Boolean
    fun depositPlayer(player: OfflinePlayer, amount: Double): Boolean
}
