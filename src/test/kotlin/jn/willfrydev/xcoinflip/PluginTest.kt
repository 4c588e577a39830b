/*
 * Checks startup and the ways enabling fails. With Vault present, the plugin saves its five config
 * files, owns /cf and prints its ready line. Without Vault, or with a plain file named data in its
 * folder, it stays disabled and /cf is not run.
 */
package jn.willfrydev.xcoinflip

import java.io.File
import org.bukkit.Server
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PluginTest : ServerTest() {
    @Test
    fun `enables with its files saved, cf registered and the startup line sent`() {
        assertTrue(plugin.isEnabled)
        for (file in listOf("config.yml", "messages.yml", "gui/gui.yml", "gui/create.yml", "animation.yml")) {
            assertTrue(File(plugin.dataFolder, file).isFile, file)
        }
        assertSame(plugin, server.commands["cf"]!!.plugin)
        assertTrue("[CONSOLE] [xCoinFlip] Plugin habilitado con Vault, H2 y PAPI listos." in printed)
    }

    @Test
    fun `disables itself without Vault or without its database`() {
        val bare = Server(File(folder, "bare"), vault = false)
        val alone = bare.load(javaClass.classLoader)
        assertFalse(alone.isEnabled)
        // The command is still registered, but dispatch skips a disabled plugin's commands and
        // returns false.
        assertFalse(bare.dispatch(bare.consoleSender, "cf"))

        File(folder, "nodb/plugins/xCoinFlip").mkdirs()
        File(folder, "nodb/plugins/xCoinFlip/data").createNewFile()
        val noDatabase = Server(File(folder, "nodb"))
        assertFalse(noDatabase.load(javaClass.classLoader).isEnabled)
        assertFalse(noDatabase.dispatch(noDatabase.consoleSender, "cf"))
    }
}
