/*
 * Turns any object into a JsonElement tree by recursion. The order of checks picks the form. Class
 * objects and enums become their names. Numbers, booleans and strings become primitives. Iterables
 * and arrays become arrays. Maps become objects keyed by each key's toString. Any other object
 * becomes an object built from its fields marked JsonSerialize. For example, listOf(1, "a")
 * becomes a two-element array, and mapOf(1 to null) becomes an object whose key "1" holds
 * JsonNull.
 */
package com.zalsavel.android.serialization

import com.zalsavel.android.serialization.annotations.JsonSerialize
import java.math.BigDecimal
import kotlin.jvm.java
import kotlin.reflect.KClass

internal class JsonSerializerImpl : JsonSerializer {
    override fun serializeToJson(o: Any?): JsonElement {
        val clazz = o?.javaClass ?: return JsonNull()
        return when {
            o is Class<*> -> JsonPrimitive(o.name)
            o is KClass<*> -> JsonPrimitive(o.java.name)
            clazz.isBigDecimal() -> JsonPrimitive(o as BigDecimal)
            clazz.isEnum -> JsonPrimitive((o as Enum<*>).name)
            clazz.isBoolean() -> JsonPrimitive(o as Boolean)
            clazz.isInt() -> JsonPrimitive(o as Int)
            clazz.isLong() -> JsonPrimitive(o as Long)
            clazz.isShort() -> JsonPrimitive(o as Short)
            clazz.isFloat() -> JsonPrimitive(o as Float)
            clazz.isDouble() -> JsonPrimitive(o as Double)
            clazz.isString() -> JsonPrimitive(o as String)
            clazz.isIterable() -> JsonArray().apply { (o as Iterable<*>).forEach { push(serializeToJson(it)) } }
            clazz.isArray -> JsonArray().apply { for (i in 0 until java.lang.reflect.Array.getLength(o)) push(serializeToJson(java.lang.reflect.Array.get(o, i))) }
            clazz.isMap() -> JsonObject().apply {
                (o as Map<*, *>).forEach { (key, value) ->
                    put(key.toString(), serializeToJson(value))
                }
            }
            else -> JsonObject().apply {
                val fields = clazz.allFields.filter { it.isAnnotationPresent(JsonSerialize::class.java) }.associate { field ->
                    field to field.getAnnotation(JsonSerialize::class.java)
                }

                // Annotated methods are matched to a field by the part of their name before
                // "$annotations". A failed lookup leaves a null key that is skipped below. In the
                // merged map, a method entry replaces a field entry for the same field.
                val methods = clazz.allMethods.filter { it.isAnnotationPresent(JsonSerialize::class.java) }.associate { method ->
                    val key = clazz.findField(method.name.split("\$annotations")[0])
                    key to method.getAnnotation(JsonSerialize::class.java)
                }

                (fields + methods).forEach { (field, annotation) ->
                    if (field != null) {
                        /*
                         * Lift the current field visibility to be able to read even private fields.
                         */
                        val accessibleState = field.isAccessible
                        field.isAccessible = true

                        // The annotation's value, not the field name, becomes the JSON key, and
                        // the field's content is serialized recursively.
                        put(annotation.value, serializeToJson(field.get(o)))

                        /*
                         * Revert the field visibility to what it was before.
                         */
                        field.isAccessible = accessibleState
                    }
                }
            }
        }
    }

    override fun serializeToString(o: Any?) = serializeToJson(o).toString()
}
