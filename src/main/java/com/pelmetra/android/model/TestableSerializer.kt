package com.pelmetra.android.model

import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Custom serializer that tolerates missing or empty `id` fields.
 *
 * When `id` is absent or empty, the `commit_id` value is used as the id,
 * or a random UUID if that is absent or empty as well.
 */
object TestableSerializer : KSerializer<Testable> {
    private val delegate = TestableSurrogate.serializer()
    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun deserialize(decoder: Decoder): Testable {
        // Only a JSON decoder exposes the raw tree, so other formats skip the id fallback and
        // decode the surrogate directly.
        val jsonDecoder = decoder as? JsonDecoder ?: return delegate.deserialize(decoder).toTestable()
        val root = jsonDecoder.decodeJsonElement().jsonObject
        // A missing id, or one that is an object or array, reads as null here and is replaced.
        val existingId = (root["id"] as? JsonPrimitive)?.content

        if (existingId.isNullOrEmpty()) {
            val idFallback = (root["commit_id"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }
                ?: UUID.randomUUID().toString()
            val patched = buildJsonObject {
                // Other keys are copied as-is, and id is re-added with the fallback value.
                root.forEach { (k, v) -> if (k != "id") put(k, v) }
                put("id", JsonPrimitive(idFallback))
            }
            // Decoding through jsonDecoder.json keeps the caller's Json settings.
            return jsonDecoder.json.decodeFromJsonElement(delegate, patched).toTestable()
        }
        return jsonDecoder.json.decodeFromJsonElement(delegate, root).toTestable()
    }

    override fun serialize(encoder: Encoder, value: Testable) {
        delegate.serialize(encoder, value.toSurrogate())
    }
}
