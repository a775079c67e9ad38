// Stand-in for Minecraft's stream codecs (net.minecraft.network.codec).
package net.minecraft.network.codec

fun interface StreamEncoder<O, T> {
    fun encode(buffer: O, value: T)
}

fun interface StreamDecoder<I, T> {
    fun decode(buffer: I): T
}

/**
 * Only of is offered here; Minecraft's StreamCodec also has composite and map.
 */
interface StreamCodec<B, V> : StreamEncoder<B, V>, StreamDecoder<B, V> {
    companion object {
        fun <B, V> of(encoder: StreamEncoder<B, V>, decoder: StreamDecoder<B, V>): StreamCodec<B, V> =
            object : StreamCodec<B, V> {
                override fun encode(buffer: B, value: V) = encoder.encode(buffer, value)
                override fun decode(buffer: B): V = decoder.decode(buffer)
            }
    }
}
