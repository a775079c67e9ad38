// Stand-in for NeoForge's @Mod annotation (net.neoforged.fml.common).
package net.neoforged.fml.common

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class Mod(val value: String)
