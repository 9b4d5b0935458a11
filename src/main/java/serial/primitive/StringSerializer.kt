/*
 * Serializes strings by passing them straight to the encoder's and decoder's string methods.
 */
package serial.primitive

import app.iterators.PrimitiveKinds
import app.iterators.SerialDescriptor
import app.schema.Serializer
import codec.Decoder
import codec.Encoder

/**
 * A serializer that can store [String] values into various data formats.
 */
internal object StringSerializer : Serializer<String> {
    /**
     * Created once for the object; it equals any PrimitiveDescriptor with the same name and STRING
     * kind.
     */
    override val descriptor: SerialDescriptor = PrimitiveDescriptor("kotlin.String", PrimitiveKinds.STRING)

    override fun deserialize(decoder: Decoder): String {
        return decoder.decodeString()
    }

    override fun serialize(encoder: Encoder, value: String) {
        encoder.encodeString(value)
    }

}
