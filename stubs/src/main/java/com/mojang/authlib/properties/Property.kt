// Stand-in for Mojang's authlib Property, not the real library.
package com.mojang.authlib.properties

class Property @JvmOverloads constructor(val name: String, val value: String, val signature: String? = null)
