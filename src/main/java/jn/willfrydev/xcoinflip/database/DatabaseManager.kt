/*
 * Stores open coinflip games and per-player win/loss totals in a local H2 file database running in
 * MySQL mode. connect() must succeed before anything else, since every query goes through the one
 * shared nullable connection. If that connection is null, each call quietly skips its query and
 * returns its fallback: an empty list, null, false or all-zero stats. SQL errors are printed
 * rather than thrown, so callers only see those same fallbacks. updatePlayerStats reads the
 * current stats first to choose between inserting a new row and adding to an existing one.
 */
package jn.willfrydev.xcoinflip.database

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.util.UUID

import jn.willfrydev.xcoinflip.models.CoinflipGame
import jn.willfrydev.xcoinflip.models.PlayerStats

import org.bukkit.plugin.Plugin

class DatabaseManager(private val plugin: Plugin) {

    /**
     * Stays null until connect() opens it, and close() does not set it back to null.
     */
    private var connection: Connection? = null

    /**
     * Returns true only when the folder, driver, connection and tables all succeed; any exception
     * is logged as severe and yields false.
     */
    fun connect(): Boolean {
        try {
            val dataFolder = File(plugin.dataFolder, "data")
            if (!dataFolder.exists()) {
                dataFolder.mkdirs()
            }

            // Base de datos H2 local dentro de la carpeta de datos del plugin
            val url = "jdbc:h2:${dataFolder.absolutePath}/database;MODE=MySQL"
            // Loads the H2 driver explicitly; if H2 is missing from the classpath this throws, and
            // the catch below turns that into false.
            Class.forName("org.h2.Driver")
            connection = DriverManager.getConnection(url)

            // Exceptions from table creation propagate here, so a schema failure also makes
            // connect() return false.
            createTables()
            return true
        } catch (e: Exception) {
            plugin.logger.severe("Error conectando a la base de datos H2: ${e.message}")
            e.printStackTrace()
        }
        return false
    }

    /**
     * IF NOT EXISTS lets connect() run on every start without losing stored games or stats.
     */
    private fun createTables() {
        val queryActiveGames = """
            CREATE TABLE IF NOT EXISTS active_games (
                id INT AUTO_INCREMENT PRIMARY KEY,
                player_uuid VARCHAR(36) NOT NULL,
                player_name VARCHAR(16) NOT NULL,
                amount DOUBLE NOT NULL
            );
        """.trimIndent()

        // player_uuid is the primary key, so each player has at most one stats row.
        val queryStats = """
            CREATE TABLE IF NOT EXISTS player_stats (
                player_uuid VARCHAR(36) PRIMARY KEY,
                wins INT DEFAULT 0,
                losses INT DEFAULT 0,
                total_won DOUBLE DEFAULT 0.0,
                total_lost DOUBLE DEFAULT 0.0,
                total_wagered DOUBLE DEFAULT 0.0
            );
        """.trimIndent()

        // With a null connection this does nothing and raises no error.
        connection?.createStatement()?.use { stmt ->
            stmt.execute(queryActiveGames)
            stmt.execute(queryStats)
        }
    }

    // --- Active Games ---

    fun getActiveGames(): List<CoinflipGame> {
        val games = mutableListOf<CoinflipGame>()
        // Ids auto-increment, so descending id order lists the newest games first.
        val query = "SELECT * FROM active_games ORDER BY id DESC;"
        try {
            connection?.prepareStatement(query)?.use { stmt ->
                val rs = stmt.executeQuery()
                while (rs.next()) {
                    games.add(
                        CoinflipGame(
                            id = rs.getInt("id"),
                            playerUuid = UUID.fromString(rs.getString("player_uuid")),
                            playerName = rs.getString("player_name"),
                            amount = rs.getDouble("amount")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return games
    }

    /**
     * Returns null both when no game has this id and when the query fails, so callers cannot tell
     * the two apart.
     */
    fun getGame(id: Int): CoinflipGame? {
        val query = "SELECT * FROM active_games WHERE id = ?;"
        try {
            connection?.prepareStatement(query)?.use { stmt ->
                stmt.setInt(1, id)
                val rs = stmt.executeQuery()
                if (rs.next()) {
                    // Returning from inside use still closes the statement before getGame exits.
                    return CoinflipGame(
                        id = rs.getInt("id"),
                        playerUuid = UUID.fromString(rs.getString("player_uuid")),
                        playerName = rs.getString("player_name"),
                        amount = rs.getDouble("amount")
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun createGame(playerUuid: UUID, playerName: String, amount: Double): Boolean {
        val query = "INSERT INTO active_games (player_uuid, player_name, amount) VALUES (?, ?, ?);"
        try {
            connection?.prepareStatement(query)?.use { stmt ->
                stmt.setString(1, playerUuid.toString())
                stmt.setString(2, playerName)
                stmt.setDouble(3, amount)
                // The id the database assigns to the new game is not returned; callers find it
                // through getActiveGames().
                return stmt.executeUpdate() > 0
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun deleteGame(id: Int) {
        val query = "DELETE FROM active_games WHERE id = ?;"
        try {
            connection?.prepareStatement(query)?.use { stmt ->
                stmt.setInt(1, id)
                // Deleting an id that does not exist affects zero rows and reports nothing.
                stmt.executeUpdate()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // --- Player Stats ---

    fun getPlayerStats(uuid: UUID): PlayerStats {
        val query = "SELECT * FROM player_stats WHERE player_uuid = ?;"
        try {
            connection?.prepareStatement(query)?.use { stmt ->
                stmt.setString(1, uuid.toString())
                val rs = stmt.executeQuery()
                if (rs.next()) {
                    return PlayerStats(
                        uuid = uuid,
                        wins = rs.getInt("wins"),
                        losses = rs.getInt("losses"),
                        totalWon = rs.getDouble("total_won"),
                        totalLost = rs.getDouble("total_lost"),
                        totalWagered = rs.getDouble("total_wagered")
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A missing row and a failed query both give all-zero stats, never null.
        return PlayerStats(uuid, 0, 0, 0.0, 0.0, 0.0)
    }

    fun updatePlayerStats(uuid: UUID, won: Boolean, betAmount: Double, potAmount: Double) {
        // getPlayerStats returns zeros for absent players, so a row is taken to exist only when
        // one of these counters is non-zero.
        val exists = getPlayerStats(uuid).wins > 0 || getPlayerStats(uuid).losses > 0 || getPlayerStats(uuid).totalWagered > 0.0

        try {
            if (!exists) {
                // Insert
                val insertQuery = "INSERT INTO player_stats (player_uuid, wins, losses, total_won, total_lost, total_wagered) VALUES (?, ?, ?, ?, ?, ?);"
                connection?.prepareStatement(insertQuery)?.use { stmt ->
                    stmt.setString(1, uuid.toString())
                    // For a win with bet 100 and pot 200 this stores wins 1, losses 0, total_won
                    // 200, total_lost 0, total_wagered 100; a loss stores losses 1 and total_lost
                    // 100 instead.
                    stmt.setInt(2, if (won) 1 else 0)
                    stmt.setInt(3, if (won) 0 else 1)
                    stmt.setDouble(4, if (won) potAmount else 0.0)
                    stmt.setDouble(5, if (won) 0.0 else betAmount)
                    stmt.setDouble(6, betAmount)
                    stmt.executeUpdate()
                }
            } else {
                // Update
                val updateQuery = """
                    UPDATE player_stats 
                    SET wins = wins + ?, 
                        losses = losses + ?, 
                        total_won = total_won + ?, 
                        total_lost = total_lost + ?, 
                        total_wagered = total_wagered + ?
                    WHERE player_uuid = ?;
                """.trimIndent()
                connection?.prepareStatement(updateQuery)?.use { stmt ->
                    stmt.setInt(1, if (won) 1 else 0)
                    stmt.setInt(2, if (won) 0 else 1)
                    // A win adds the whole pot to total_won, while total_wagered always grows by
                    // the bet alone.
                    stmt.setDouble(3, if (won) potAmount else 0.0)
                    stmt.setDouble(4, if (won) 0.0 else betAmount)
                    stmt.setDouble(5, betAmount)
                    stmt.setString(6, uuid.toString())
                    stmt.executeUpdate()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun close() {
        try {
            // The connection is closed only if it is still open; later calls then reach a closed
            // connection, fail inside their own catch blocks and return their fallbacks.
            if (connection != null && !connection!!.isClosed) {
                connection?.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
