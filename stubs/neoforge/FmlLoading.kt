// Stand-in for NeoForge's loading environment (net.neoforged.fml.loading).
package net.neoforged.fml.loading

import net.neoforged.api.distmarker.Dist

object FMLEnvironment {
    @JvmField
    var dist: Dist = Dist.CLIENT
}
