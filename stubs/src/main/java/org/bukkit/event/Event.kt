// Stand-in for Paper's org.bukkit.event (EventHandler, Listener), not the real API.
package org.bukkit.event

/**
 * This takes no priority or ignoreCancelled, unlike Bukkit's annotation.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class EventHandler

interface Listener
