// Stand-in for Paper's org.bukkit.scheduler (BukkitScheduler, BukkitRunnable, BukkitTask), not the real API.
package org.bukkit.scheduler

import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin

interface BukkitScheduler {
    fun runTask(plugin: Plugin, task: Runnable): BukkitTask
    fun runTaskLater(plugin: Plugin, task: Runnable, delay: Long): BukkitTask
    fun runTaskTimer(plugin: Plugin, task: Runnable, delay: Long, period: Long): BukkitTask
}

/** A scheduled run: due at tick [next], again every [period] ticks when the period is above 0. */
class BukkitTask(val task: Runnable, var next: Long, val period: Long) {
    var isCancelled = false
        private set
    fun cancel() { isCancelled = true }
}

abstract class BukkitRunnable : Runnable {
    private var task: BukkitTask? = null
    fun runTaskTimer(plugin: Plugin, delay: Long, period: Long) =
        Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period).also { task = it }
    /**
     * Cancelling before scheduling throws NullPointerException here, while Bukkit throws
     * IllegalStateException.
     */
    fun cancel() = task!!.cancel()
}
