// Stand-in for NeoForge's payload handling (net.neoforged.neoforge.network.handling).
package net.neoforged.neoforge.network.handling

import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.PacketFlow
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.world.entity.player.Player
import java.util.concurrent.CompletableFuture

interface IPayloadContext {
    fun player(): Player
    fun flow(): PacketFlow

    /**
     * Runs the task on the receiving side's main thread; the future ends when it has run.
     */
    fun enqueueWork(task: Runnable): CompletableFuture<Void?>

    fun disconnect(reason: Component)
}

fun interface IPayloadHandler<T : CustomPacketPayload> {
    fun handle(payload: T, context: IPayloadContext)
}
