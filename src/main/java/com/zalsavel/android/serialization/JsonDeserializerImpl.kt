/*
 * Turns JSON text into objects. Each call creates a context, which `parser` fills while it reads
 * the text; the call then takes the result from `deserializedObject`. A single parser instance is
 * shared by all calls, and every call uses its own fresh context.
 */
package com.zalsavel.android.serialization

import kotlin.reflect.KClass

internal class JsonDeserializerImpl : JsonDeserializer {
    private val parser = JsonParser()

    /**
     * The raw type and its generic arguments both go to the context, so element types such as the
     * `String` in `List<String>` are available during parsing. The final cast to `T` is unchecked.
     */
    override fun <T : Any> deserialize(json: String, typeWrapper: JsonDeserializer.TypeWrapper<T>): T {
        val context = GenericJsonDeserializerContext(typeWrapper.rawType, *typeWrapper.genericTypeArguments)
        parser.parse(json, context)
        return context.deserializedObject as T
    }

    override fun <T : Any> deserialize(json: String, type: KClass<T>): T {
        // Targets that are JSON elements are built as a plain element tree, while any other target
        // goes through the generic context.
        return if (type.java.isJsonElement()) {
            val context = JsonElementDeserializerContext()
            parser.parse(json, context)
            type.java.cast(context.deserializedObject)
        } else {
            val context = GenericJsonDeserializerContext(type.java)
            parser.parse(json, context)
            // `javaObjectType` is used so that a primitive target such as `Int::class` is cast
            // with `Integer`, which accepts the boxed result.
            type.javaObjectType.cast(context.deserializedObject)
        }
    }
}
