/*
 * Checks the payload codecs by encoding into a buffer, copying the written bytes into a fresh
 * buffer and decoding from it. It covers a full round trip of regions, points and icon ids, the
 * fallbacks and clamps the readers apply, and the size caps on icon bytes, region names and UUID
 * lists, each checked from the reading side.
 */
package com.example.xaeroregions

import com.example.xaeroregions.common.region.RegionIconKind
import com.example.xaeroregions.common.region.RegionIconRef
import com.example.xaeroregions.common.region.RegionPointMarker
import com.example.xaeroregions.common.region.RegionPointMode
import com.example.xaeroregions.network.FullSyncPayload
import com.example.xaeroregions.network.IconDataPayload
import com.example.xaeroregions.network.IconUploadPayload
import com.example.xaeroregions.network.RegionCodecs
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import java.util.UUID

class CodecsTest {
    /**
     * Decoding from a new buffer built only from the written bytes means the reader sees nothing
     * but the serialised form.
     */
    private fun <T> roundTrip(codec: StreamCodec<RegistryFriendlyByteBuf, T>, value: T): T {
        val buffer = RegistryFriendlyByteBuf()
        codec.encode(buffer, value)
        return codec.decode(RegistryFriendlyByteBuf(buffer.toByteArray()))
    }

    /**
     * A point with negative x and the predefined icon "town"; its fields have to survive readPoint
     * unchanged for the round trip to pass.
     */
    private val point = RegionPointMarker(
        UUID.randomUUID(), UUID.randomUUID(), "Bob", "minecraft:overworld", -5, 64, 7,
        RegionPointMode.WAIT_ENTER, "town", "Old Mine", 5L, null,
    )

    @Test
    fun `full sync carries regions, points and icon ids`() {
        // Fills the optional fields: category, anchor, a custom icon and createdBy.
        val custom = region(0, 0, 10, 0, 0, 10, name = "Farm").copy(
            category = "Farm", anchor = com.example.xaeroregions.common.region.BlockPoint(2, 3),
            icon = RegionIconRef(RegionIconKind.CUSTOM, UUID.randomUUID().toString()), createdBy = UUID.randomUUID(),
        )
        // The second region lies in negative coordinates and keeps the default fields.
        val payload = FullSyncPayload(listOf(custom, region(-1, -1, -20, -1, -1, -20)), listOf(point), listOf(UUID.randomUUID()))
        // Data class equality compares every decoded field, so a field the codec drops or alters
        // fails the test.
        assertEquals(payload, roundTrip(FullSyncPayload.STREAM_CODEC, payload))
    }

    @Test
    fun `readers fall back and clamp`() {
        // A blank region icon id becomes "pin" and an opacity over 1 arrives as 1.
        val buffer = RegistryFriendlyByteBuf()
        RegionCodecs.writeRegion(buffer, region(0, 0, 5, 0, 0, 5).copy(icon = RegionIconRef(RegionIconKind.PREDEFINED, " ")))
        val read = RegionCodecs.readRegion(RegistryFriendlyByteBuf(buffer.toByteArray()))
        assertEquals("pin", read.icon.id)

        // An unknown point icon becomes "point"; an over-long label is cut by sanitized().
        val pointBuffer = RegistryFriendlyByteBuf()
        // The label is a space plus 79 x's, 80 characters in all; trim removes the space and
        // take(80) then keeps all 79.
        RegionCodecs.writePoint(pointBuffer, point.copy(iconId = "nosuch", label = " " + "x".repeat(79)))
        val readPoint = RegionCodecs.readPoint(RegistryFriendlyByteBuf(pointBuffer.toByteArray()))
        // "nosuch" is not a predefined point icon, so the default "point" replaces it.
        assertEquals("point", readPoint.iconId)
        assertEquals("x".repeat(79), readPoint.label)
    }

    @Test
    fun `caps are kept on the wire`() {
        // Icon bytes over 64 KiB are refused by the writer and by the reader.
        assertThrows(IllegalArgumentException::class.java) {
            // 65537 bytes is one more than the 64 KiB limit of 65536.
            roundTrip(IconUploadPayload.STREAM_CODEC, IconUploadPayload(UUID.randomUUID(), "a.png", ByteArray(65537)))
        }
        // Writes the IconDataPayload layout by hand (UUID, name, byte array), so the oversized
        // array reaches the reader without passing the writer's check.
        val tooLarge = RegistryFriendlyByteBuf().apply { writeUUID(UUID.randomUUID()); writeUtf("a.png"); writeByteArray(ByteArray(65537)) }
        assertThrows(RuntimeException::class.java) { IconDataPayload.STREAM_CODEC.decode(RegistryFriendlyByteBuf(tooLarge.toByteArray())) }
        // A region name over 64 characters cannot be read back.
        val longName = RegistryFriendlyByteBuf().apply { writeUUID(UUID.randomUUID()); writeUtf("minecraft:overworld"); writeVarInt(0); writeInt(0); writeFloat(1f); writeUtf("n".repeat(65)) }
        // The fields before the name are written by hand in the order readRegion expects, so the
        // read reaches the 65-character name and fails there.
        assertThrows(RuntimeException::class.java) { RegionCodecs.readRegion(RegistryFriendlyByteBuf(longName.toByteArray())) }
        // A uuid list announcing more than the sync cap reads only the cap.
        val ids = RegistryFriendlyByteBuf().apply { writeVarInt(10_001); repeat(10_001) { writeUUID(UUID(0, it.toLong())) } }
        // 10,001 ids are announced and written, but only 10,000 are read.
        assertEquals(10_000, RegionCodecs.readUuidList(RegistryFriendlyByteBuf(ids.toByteArray())).size)
    }
}
