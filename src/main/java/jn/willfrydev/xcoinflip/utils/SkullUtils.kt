/*
 * Builds a player-head item textured from a base64 textures value and tries three profile
 * mechanisms in turn. The first uses Paper's PlayerProfile API, the second uses Bukkit's
 * PlayerProfile with a skin URL taken from the decoded JSON, and the third writes an authlib
 * GameProfile into the SkullMeta's private profile field. The first two are reached only through
 * reflection, so the code still loads on servers that lack either API. Each failure falls through
 * to the next attempt, and a head is returned in every case, untextured if nothing succeeded.
 */
package jn.willfrydev.xcoinflip.utils

import com.mojang.authlib.GameProfile
import com.mojang.authlib.properties.Property
import java.net.URL
import java.util.Base64
import java.util.UUID
import java.util.regex.Pattern
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.SkullMeta

object SkullUtils {
    /**
     * Angle brackets and outer whitespace are stripped first, and an empty result or a non-skull
     * meta returns an untextured head.
     */
    fun getSkullFromBase64(base64: String): ItemStack {
        val head = ItemStack(Material.PLAYER_HEAD)
        val meta = head.itemMeta as? SkullMeta ?: return head
        
        val cleanB64 = base64.replace("<", "").replace(">", "").trim()
        if (cleanB64.isEmpty()) return head

        try {
            // The UUID is name-based on the cleaned string, so the same texture value always
            // yields the same profile UUID.
            val uuid = UUID.nameUUIDFromBytes(cleanB64.toByteArray())
            
            try {
                // Tentativa via API de perfis do Paper
                val clazz = Class.forName("com.destroystokyo.paper.profile.PlayerProfile")
                val method = Bukkit::class.java.getMethod("createProfile", UUID::class.java, String::class.java)
                val profile = method.invoke(null, uuid, "CustomHead")
                
                val propClass = Class.forName("com.destroystokyo.paper.profile.ProfileProperty")
                val propConstructor = propClass.getConstructor(String::class.java, String::class.java)
                // Paper takes the raw base64 as the textures property value, so no decoding is
                // needed on this path.
                val propInstance = propConstructor.newInstance("textures", cleanB64)
                
                val setProperty = clazz.getMethod("setProperty", propClass)
                setProperty.invoke(profile, propInstance)
                
                val setProfileMethod = SkullMeta::class.java.getMethod("setPlayerProfile", clazz)
                setProfileMethod.invoke(meta, profile)
                
                head.itemMeta = meta
                return head
            } catch (primaryEx: Throwable) {
                // Tentativa via API de perfis do Bukkit (URL da skin extraída do base64)
                try {
                    val profileClass = Class.forName("org.bukkit.profile.PlayerProfile")
                    val createMethod = Bukkit::class.java.getMethod("createPlayerProfile", UUID::class.java, String::class.java)
                    val profile = createMethod.invoke(null, uuid, "CustomHead")
                    
                    // Decodes the base64 to JSON text and captures the first "url" string value;
                    // with no match, control skips to the GameProfile fallback.
                    val texturesJson = String(Base64.getDecoder().decode(cleanB64))
                    val matcher = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]+)\"").matcher(texturesJson)
                    if (matcher.find()) {
                        val urlStr = matcher.group(1)
                        // A malformed URL throws here, is swallowed by the empty catch, and leads
                        // to the GameProfile fallback.
                        val urlObj = URL(urlStr)
                        
                        // Aplica a URL da skin às texturas do perfil
                        val getTextures = profileClass.getMethod("getTextures")
                        val textures = getTextures.invoke(profile)
                        val texturesClass = Class.forName("org.bukkit.profile.PlayerTextures")
                        val setSkin = texturesClass.getMethod("setSkin", URL::class.java)
                        setSkin.invoke(textures, urlObj)
                        
                        val setTextures = profileClass.getMethod("setTextures", texturesClass)
                        setTextures.invoke(profile, textures)
                        
                        // If this method is absent, the reflection error also drops control to the
                        // GameProfile fallback.
                        val setOwner = SkullMeta::class.java.getMethod("setOwnerProfile", profileClass)
                        setOwner.invoke(meta, profile)
                        
                        head.itemMeta = meta
                        return head
                    }
                } catch (ignored: Throwable) { }

                try {
                    // Fallback: GameProfile definido por reflexão no campo "profile"
                    val gameProfile = GameProfile(uuid, "CustomHead")
                    // Instancia a propriedade com ou sem o parâmetro de assinatura
                    val propertyClass = Property::class.java
                    // Only NoSuchMethodException triggers the two-argument constructor, and any
                    // other error ends in authEx.
                    val property = try {
                        propertyClass.getConstructor(String::class.java, String::class.java, String::class.java).newInstance("textures", cleanB64, null)
                    } catch (e: NoSuchMethodException) {
                        propertyClass.getConstructor(String::class.java, String::class.java).newInstance("textures", cleanB64)
                    }
                    gameProfile.properties.put("textures", property)
                    
                    // getDeclaredField searches only the runtime meta class itself, not its
                    // superclasses, so a missing field ends in authEx.
                    var profileField = meta.javaClass.getDeclaredField("profile")
                    profileField.isAccessible = true
                    
                    // When the field type's name mentions ResolvableProfile or
                    // ResolvableComponent, the GameProfile is wrapped in a ResolvableProfile, and
                    // otherwise it is stored directly.
                    if (profileField.type.name.contains("ResolvableProfile") || profileField.type.name.contains("ResolvableComponent")) {
                        val rpClass = Class.forName("net.minecraft.world.item.component.ResolvableProfile")
                        val rpConstructor = rpClass.getConstructor(GameProfile::class.java)
                        profileField.set(meta, rpConstructor.newInstance(gameProfile))
                    } else {
                        profileField.set(meta, gameProfile)
                    }
                } catch (authEx: Throwable) {
                    authEx.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // The GameProfile fallback does not return on its own, so its field write is applied here;
        // this line also covers the case where every attempt failed.
        head.itemMeta = meta
        return head
    }
}
