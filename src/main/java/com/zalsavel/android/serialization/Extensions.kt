/*
 * Reflection helpers used by the serializer to inspect classes. They collect fields and methods up
 * the superclass chain, read the generic type arguments of a type, and test whether a class
 * belongs to a collection, map, string, number or JSON element family. The type tests rely on
 * `isAssignableFrom`, so each one matches the named class and any of its subclasses.
 */
package com.zalsavel.android.serialization

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.LinkedList
import java.util.TreeMap

/**
 * Starts with the declared fields of this class, including private ones, and then appends those of
 * each superclass in turn. Fields from interfaces are not included. Because subclass fields come
 * first, a search from the front finds the most-derived field with a given name.
 */
internal val Class<*>.allFields: Array<Field> get() = this.declaredFields + (this.superclass?.allFields ?: arrayOf())

/**
 * Built the same way as `allFields`. A method overridden in a subclass appears once for each class
 * that declares it.
 */
internal val Class<*>.allMethods: Array<Method> get() = this.declaredMethods + (this.superclass?.allMethods ?: arrayOf())

/**
 * For `List<String>`, this returns `[String]`. A plain `Class`, or any other type that is not
 * parameterized, gives an empty array.
 */
internal fun Type.getGenericTypeArguments() = (this as? ParameterizedType)?.actualTypeArguments ?: arrayOf()

/**
 * These checks also match subclasses. For example, `LinkedHashSet` passes `isHashSet`, so a caller
 * that needs to tell the two apart must test `isLinkedHashSet` first.
 */
internal fun Class<*>.isArrayList(): Boolean = ArrayList::class.java.isAssignableFrom(this)
internal fun Class<*>.isLinkedList(): Boolean = LinkedList::class.java.isAssignableFrom(this)
internal fun Class<*>.isTreeMap(): Boolean = TreeMap::class.java.isAssignableFrom(this)
internal fun Class<*>.isHashMap(): Boolean = HashMap::class.java.isAssignableFrom(this)
internal fun Class<*>.isLinkedHashSet(): Boolean = LinkedHashSet::class.java.isAssignableFrom(this)
internal fun Class<*>.isHashSet(): Boolean = HashSet::class.java.isAssignableFrom(this)
internal fun Class<*>.isCollection(): Boolean = Collection::class.java.isAssignableFrom(this)
internal fun Class<*>.isList(): Boolean = List::class.java.isAssignableFrom(this)
internal fun Class<*>.isSet(): Boolean = Set::class.java.isAssignableFrom(this)
internal fun Class<*>.isMap(): Boolean = Map::class.java.isAssignableFrom(this)
internal fun Class<*>.isIterable(): Boolean = Iterable::class.java.isAssignableFrom(this)
internal fun Class<*>.isMutableList(): Boolean = List::class.java.isAssignableFrom(this)
internal fun Class<*>.isMutableSet(): Boolean = Set::class.java.isAssignableFrom(this)
internal fun Class<*>.isMutableMap(): Boolean = Map::class.java.isAssignableFrom(this)
internal fun Class<*>.isString(): Boolean = String::class.java.isAssignableFrom(this)
internal fun Class<*>.isJsonElement(): Boolean = JsonElement::class.java.isAssignableFrom(this)
internal fun Class<*>.isBigDecimal(): Boolean = BigDecimal::class.java.isAssignableFrom(this)

/**
 * Matches both the primitive `int` class and the boxed `Integer` class. Since `Integer` is final,
 * no other class passes.
 */
internal fun Class<*>.isInt(): Boolean =
    java.lang.Integer.TYPE.isAssignableFrom(this) || Int::class.javaObjectType.isAssignableFrom(this) || java.lang.Integer.TYPE?.isAssignableFrom(
        this
    ) == true

internal fun Class<*>.isBoolean(): Boolean =
    java.lang.Boolean.TYPE.isAssignableFrom(this) || Boolean::class.javaObjectType.isAssignableFrom(this) || java.lang.Boolean.TYPE?.isAssignableFrom(
        this
    ) == true

internal fun Class<*>.isFloat(): Boolean =
    java.lang.Float.TYPE.isAssignableFrom(this) || Float::class.javaObjectType.isAssignableFrom(this) || java.lang.Float.TYPE?.isAssignableFrom(
        this
    ) == true

internal fun Class<*>.isDouble(): Boolean =
    java.lang.Double.TYPE.isAssignableFrom(this) || Double::class.javaObjectType.isAssignableFrom(this) || java.lang.Double.TYPE?.isAssignableFrom(
        this
    ) == true

internal fun Class<*>.isLong(): Boolean =
    java.lang.Long.TYPE.isAssignableFrom(this) || Long::class.javaObjectType.isAssignableFrom(this) || java.lang.Long.TYPE?.isAssignableFrom(
        this
    ) == true

internal fun Class<*>.isShort(): Boolean =
    java.lang.Short.TYPE.isAssignableFrom(this) || Short::class.javaObjectType.isAssignableFrom(this) || java.lang.Short.TYPE?.isAssignableFrom(
        this
    ) == true

/**
 * Scans in `allFields` order and returns the first match. If a subclass and a superclass both
 * declare a field with this name, the subclass field wins. Returns null when no class in the chain
 * has the field.
 */
internal fun Class<*>.findField(name: String): Field? {
    val fields = this.allFields
    for (i in 0 until fields.size) {
        val field = fields[i]
        if (field.name == name) {
            return field
        }
    }
    return null
}
