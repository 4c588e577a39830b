// Stand-in for Mojang's authlib GameProfile, not the real library.
package com.mojang.authlib

import com.mojang.authlib.properties.Property
import java.util.UUID

class GameProfile(val id: UUID, val name: String) {
    /**
     * One property per name here, unlike authlib's multimap PropertyMap.
     */
    val properties = mutableMapOf<String, Property>()
}
