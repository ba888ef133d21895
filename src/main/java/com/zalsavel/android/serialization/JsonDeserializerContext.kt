/*
 * Turns a parsed JSON tree into values. One context keeps the tree as it is; the generic one
 * converts it to a requested class. Conversion picks a path from the element kind and the target
 * raw class: null becomes null, primitives become strings, numbers, booleans or enums, arrays
 * become Java arrays, lists or sets, and objects become maps or reflectively built instances. Type
 * arguments travel with the raw class, so nested items and map values convert to their declared
 * types.
 */
package com.zalsavel.android.serialization

import com.zalsavel.android.serialization.annotations.JsonSerialize
import java.lang.reflect.GenericArrayType
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.LinkedList
import java.util.TreeMap

/**
 * Receives the parsed root element and keeps what it makes of it.
 */
internal interface JsonDeserializerContext {
    /**
     * Called with the parsed root before deserializedObject is read; the result stays null until
     * this call.
     */
    fun accept(element: JsonElement)

    val deserializedObject: Any?
}

/**
 * Keeps the parsed tree as it is.
 */
internal class JsonElementDeserializerContext : JsonDeserializerContext {
    override var deserializedObject: Any? = null
        private set

    override fun accept(element: JsonElement) {
        deserializedObject = element
    }
}

/**
 * Builds an instance of [clazz] (with [genericTypeArgs] for its type parameters) from the tree.
 */
internal class GenericJsonDeserializerContext(
    private val clazz: Class<*>,
    private vararg val genericTypeArgs: Type,
) : JsonDeserializerContext {

    override var deserializedObject: Any? = null
        private set

    override fun accept(element: JsonElement) {
        // The root's type arguments come from the constructor; for example, List<Item> arrives as
        // List with [Item].
        deserializedObject = convert(element, clazz, arrayOf(*genericTypeArgs))
    }

    /**
     * Splits a declared type into its raw class and arguments; for example, Map<String, Int>
     * becomes Map and [String, Int].
     */
    private fun convert(element: JsonElement, type: Type): Any? =
        convert(element, type.rawClass(), type.getGenericTypeArguments())

    private fun convert(element: JsonElement, raw: Class<*>, args: Array<Type>): Any? {
        // JsonNull is checked first, so any target gets null; a JsonElement target then gets the
        // subtree unconverted. After that, the element kind picks the converter, and each
        // converter throws on a target it cannot hold.
        if (element is JsonNull) return null
        if (raw.isJsonElement()) return element
        if (element is JsonPrimitive) return primitive(element, raw)
        if (element is JsonArray) return array(element, raw, args)
        // An object becomes a map only for Map targets; any other class is built by reflection.
        if (element is JsonObject) return if (raw.isMap()) map(element, raw, args) else instance(element, raw)
        throw JsonDeserializationException("Cannot read ${raw.name} from $element")
    }

    private fun primitive(element: JsonPrimitive, raw: Class<*>): Any = when {
        raw.isString() -> element.asString
        raw.isInt() -> element.asInt
        raw.isLong() -> element.asLong
        raw.isDouble() -> element.asDouble
        raw.isFloat() -> element.asFloat
        raw.isShort() -> element.asShort
        raw.isBoolean() -> element.asBoolean
        raw.isBigDecimal() -> element.asBigDecimal
        // Enum constants match by exact name: for the text RED, a constant RED matches and red
        // does not. No match throws.
        raw.isEnum -> raw.enumConstants.firstOrNull { (it as Enum<*>).name == element.asString }
            ?: throw JsonDeserializationException("No ${raw.name} named ${element.asString}")
        raw == Any::class.java -> element.value
        else -> throw JsonDeserializationException("Cannot read ${raw.name} from $element")
    }

    private fun array(element: JsonArray, raw: Class<*>, args: Array<Type>): Any {
        // Java arrays take their item type from the component class, so generic arguments play no
        // part here.
        if (raw.isArray) {
            val array = java.lang.reflect.Array.newInstance(raw.componentType, element.length)
            element.values.forEachIndexed { i, item -> java.lang.reflect.Array.set(array, i, convert(item, raw.componentType)) }
            return array
        }
        // A collection with no type argument converts each item as Any.
        val itemType = args.firstOrNull() ?: Any::class.java
        val items = element.values.map { convert(it, itemType) }
        return when {
            // LinkedList and Set are checked before the Iterable fallback. Sets keep first-seen
            // order and drop duplicates; other Iterables and Any get an ArrayList.
            raw.isLinkedList() -> LinkedList(items)
            raw.isSet() -> LinkedHashSet(items)
            raw.isIterable() || raw == Any::class.java -> ArrayList(items)
            else -> throw JsonDeserializationException("Cannot read ${raw.name} from an array")
        }
    }

    private fun map(element: JsonObject, raw: Class<*>, args: Array<Type>): Map<String, Any?> {
        // Values use the second type argument, e.g. Int for Map<String, Int>; keys stay JSON
        // strings.
        val valueType = args.getOrNull(1) ?: Any::class.java
        // TreeMap targets get sorted keys; other maps keep the JSON key order.
        val map: MutableMap<String, Any?> = if (raw.isTreeMap()) TreeMap() else LinkedHashMap()
        element.values.forEach { (key, value) -> map[key] = convert(value, valueType) }
        return map
    }

    /**
     * Tries three ways in turn. First, a constructor with every parameter annotated. Next, a
     * constructor matching the annotated fields by position and type. Last, a no-argument
     * constructor followed by field assignment.
     */
    private fun instance(element: JsonObject, raw: Class<*>): Any {
        val annotatedFields = raw.allFields.filter {
            it.isAnnotationPresent(JsonSerialize::class.java) && !Modifier.isStatic(it.modifiers)
        }
        // parameterAnnotations keeps only the JsonSerialize annotations found, with gaps removed,
        // so its count equals the parameter count only when every parameter is annotated.
        val constructors = raw.declaredConstructors.map {
            ConstructorInfo(
                it, it.parameterTypes, it.genericParameterTypes,
                it.parameterAnnotations.map { annotations -> annotations.filterIsInstance<JsonSerialize>().firstOrNull() }
                    .filterNotNull()
            )
        }
        // A constructor whose parameters all carry keys.
        constructors.firstOrNull { it.parameterTypes.isNotEmpty() && it.parameterAnnotations.count() == it.parameterTypes.size }
            ?.let { info ->
                val keys = info.parameterAnnotations.map { (it as JsonSerialize).value }
                // Keys absent from the JSON give null elements; for example, for
                // (@JsonSerialize("id") id: Int, @JsonSerialize("name") name: String?) and
                // {"id":3}, the arguments are 3 and null.
                return construct(info, keys.map { element[it] })
            }
        // A constructor taking the annotated fields in their order.
        constructors.firstOrNull { it.parameterTypes.size == annotatedFields.size && annotatedFields.isNotEmpty() &&
            it.parameterTypes.indices.all { i -> it.parameterTypes[i].isAssignableFrom(annotatedFields[i].type) || it.parameterTypes[i] == annotatedFields[i].type } }
            ?.let { info ->
                return construct(info, annotatedFields.map { element[it.getAnnotation(JsonSerialize::class.java).value] })
            }
        // A no-argument constructor, then the annotated fields set one by one.
        val noArgs = constructors.firstOrNull { it.parameterTypes.isEmpty() }
            ?: throw JsonDeserializationException("No way to build ${raw.name}")
        val instance = construct(noArgs, emptyList())
        annotatedFields.forEach { field ->
            element[field.getAnnotation(JsonSerialize::class.java).value]?.let { value ->
                field.isAccessible = true
                // A key absent from the JSON leaves the field as the constructor set it. A JSON
                // null assigns null, because the element is present and converts to null.
                field.set(instance, convert(value, field.genericType))
            }
        }
        return instance
    }

    /**
     * Values line up with the constructor's parameters by index, and each converts to that
     * parameter's declared generic type.
     */
    private fun construct(info: ConstructorInfo, values: List<JsonElement?>): Any {
        val args = values.mapIndexed { i, value ->
            val converted = value?.let { convert(it, info.genericParameterTypes[i]) }
            // A primitive parameter cannot take null, so a missing key or a JSON null fails here,
            // naming the parameter index, rather than inside newInstance.
            if (converted == null && info.parameterTypes[i].isPrimitive) {
                throw JsonDeserializationException("Missing value for parameter $i of ${info.constructor.declaringClass.name}")
            }
            converted
        }
        info.constructor.isAccessible = true
        return try {
            info.constructor.newInstance(*args.toTypedArray())
        } catch (e: ReflectiveOperationException) {
            throw JsonDeserializationException("Cannot build ${info.constructor.declaringClass.name}", e)
        } catch (e: IllegalArgumentException) {
            throw JsonDeserializationException("Cannot build ${info.constructor.declaringClass.name}", e)
        }
    }
}

/**
 * The class a type stands for: the raw class of a parameterized type, the bound of a wildcard.
 */
internal fun Type.rawClass(): Class<*> = when (this) {
    is Class<*> -> this
    is ParameterizedType -> rawType.rawClass()
    is WildcardType -> upperBounds.first().rawClass()
    is GenericArrayType -> java.lang.reflect.Array.newInstance(genericComponentType.rawClass(), 0).javaClass
    else -> Any::class.java
}
