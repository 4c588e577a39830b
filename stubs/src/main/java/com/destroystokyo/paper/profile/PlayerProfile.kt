// Stand-in for Paper's com.destroystokyo.paper.profile (PlayerProfile, ProfileProperty), not the real API.
package com.destroystokyo.paper.profile

import java.util.UUID

data class ProfileProperty(val name: String, val value: String)

class PlayerProfile(val id: UUID, val name: String) {
    val properties = mutableSetOf<ProfileProperty>()
    fun setProperty(property: ProfileProperty) {
        properties.removeAll { it.name == property.name }
        properties += property
    }
}
