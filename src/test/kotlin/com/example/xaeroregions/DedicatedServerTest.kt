/*
 * Runs the host as a dedicated server and has Alice send a region, then checks that both players
 * receive the relayed upsert. Afterwards it asks the class loader which classes from the mod's
 * client package it has loaded and expects none.
 */
package com.example.xaeroregions

import com.example.xaeroregions.network.UpsertRegionPayload
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path

class DedicatedServerTest {
    @Test
    fun `a dedicated server serves every job without touching client classes`() {
        val host = game(dedicated = true)
        host.play("join Alice op", "join Bob")
        val shown = host.sendFrom("Alice", UpsertRegionPayload(region(0, 0, 9, 0, 0, 9)))
        assertShown(shown, "[Alice] <- UpsertRegionPayload", "[Bob] <- UpsertRegionPayload")

        // findLoadedClass is protected, so it is opened by reflection. It reports only classes
        // this loader has already loaded and does not load them itself.
        val findLoadedClass = ClassLoader::class.java.getDeclaredMethod("findLoadedClass", String::class.java).apply { isAccessible = true }
        val loader = DedicatedServerTest::class.java.classLoader
        val clientFolder = Path.of(XaeroRegionsMod::class.java.protectionDomain.codeSource.location.toURI()).resolve("com/example/xaeroregions/client")
        // Turns each compiled file in the client package folder into a fully qualified class name.
        val clientClasses = Files.list(clientFolder).use { files -> files.map { "com.example.xaeroregions.client." + it.fileName.toString().removeSuffix(".class") }.toList() }
        assertEquals(emptyList<String>(), clientClasses.filter { findLoadedClass.invoke(loader, it) != null })
    }
}
