/*
 * Encodes BigDecimal amounts for kotlinx.serialization. Under JSON they are unquoted number
 * literals, and under other formats they are plain strings; decoding accepts either form.
 */
package app.payment.serializer

import java.math.BigDecimal
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonUnquotedLiteral
import kotlinx.serialization.json.jsonPrimitive

/**
 * Amounts travel as JSON numbers (or strings) and are kept exact: 1999 decodes with scale 0.
 */
object BigDecimalSerializer : KSerializer<BigDecimal> {
    override val descriptor = PrimitiveSerialDescriptor("java.math.BigDecimal", PrimitiveKind.STRING)

    /**
     * Under JSON the primitive's content is read whether it is quoted or not, so both 1999 and
     * "1999" parse. Non-numeric text makes the BigDecimal constructor throw NumberFormatException.
     */
    override fun deserialize(decoder: Decoder): BigDecimal =
        BigDecimal(if (decoder is JsonDecoder) decoder.decodeJsonElement().jsonPrimitive.content else decoder.decodeString())

    @OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
    override fun serialize(encoder: Encoder, value: BigDecimal) {
        // toPlainString avoids exponent form, so 1E+3 is written as 1000. The unquoted literal
        // never passes through a double.
        if (encoder is JsonEncoder) encoder.encodeJsonElement(JsonUnquotedLiteral(value.toPlainString()))
        else encoder.encodeString(value.toPlainString())
    }
}
