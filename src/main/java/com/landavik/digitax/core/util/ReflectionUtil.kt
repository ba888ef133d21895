/*
 * Reflection helpers: KType predicates that match a type against constants in ReflectionTypes, and
 * debug formatters that render an object's properties. debugStringFromObject reads the primary
 * constructor, finds each parameter's member property by name and writes one labelled row per
 * value into a TextFormatter, then adds the remaining public properties. debugStringFromCtor gives
 * a one-line form. Labels come from parameterToName and values from propertyToString.
 */
package com.landavik.digitax.core.util

import com.landavik.digitax.core.api.digitax.client.DigitaxCharsets
import com.landavik.digitax.core.misc.log
import kotlin.jvm.kotlin
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.KVisibility
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.isSubtypeOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.typeOf

/**
 * Each predicate accepts either the plain or the nullable constant, so a property declared as Long
 * or as Long? counts as long.
 */
val KType.isString: Boolean
    get() = isSubtypeOf(ReflectionTypes.string) || isSubtypeOf(ReflectionTypes.stringNullable)
val KType.isLong: Boolean
    get() = isSubtypeOf(ReflectionTypes.long) || isSubtypeOf(ReflectionTypes.longNullable)
val KType.isInt: Boolean
    get() = isSubtypeOf(ReflectionTypes.int) || isSubtypeOf(ReflectionTypes.intNullable)
val KType.isShort: Boolean
    get() = isSubtypeOf(ReflectionTypes.short) || isSubtypeOf(ReflectionTypes.shortNullable)
val KType.isByte: Boolean
    get() = isSubtypeOf(ReflectionTypes.byte) || isSubtypeOf(ReflectionTypes.byteNullable)
val KType.isBoolean: Boolean
    get() = isSubtypeOf(ReflectionTypes.boolean) || isSubtypeOf(ReflectionTypes.booleanNullable)
val KType.isUnit: Boolean
    get() = isSubtypeOf(ReflectionTypes.unit)

val KType.isUInt8: Boolean
    get() = isSubtypeOf(ReflectionTypes.uInt8) || isSubtypeOf(ReflectionTypes.uInt8Nullable)

val KType.isUInt16: Boolean
    get() = isSubtypeOf(ReflectionTypes.uInt16) || isSubtypeOf(ReflectionTypes.uInt16Nullable)

val KType.isUInt32: Boolean
    get() = isSubtypeOf(ReflectionTypes.uInt32) || isSubtypeOf(ReflectionTypes.uInt32Nullable)

val KType.isUIntString: Boolean
    get() = isSubtypeOf(ReflectionTypes.uIntString) || isSubtypeOf(ReflectionTypes.uIntStringNullable)

val KType.isByteArray: Boolean
    get() = isSubtypeOf(ReflectionTypes.byteArray)

/**
 * The return type of listOfAnyFn supplies a List<Any> KType; since List is covariant, any List
 * with non-null elements is a subtype of it.
 */
val KType.isList: Boolean
    get() = isSubtypeOf(::listOfAnyFn.returnType)

@Suppress("FunctionName")
private fun listOfAnyFn() = emptyList<Any>()

fun debugPrintObject(newObject: Any, tag: String = "debugPrintObject") {
    log.debug(tag, debugStringFromObject(newObject))
}

/**
 * Throws IllegalArgumentException when the class has no primary constructor. Constructor
 * parameters that are not also properties are skipped, because no member with that name is found.
 */
fun debugStringFromObject(newObject: Any): String {
    val clazz = newObject.javaClass.kotlin
    val ctor = clazz.primaryConstructor ?: throw IllegalArgumentException(
        "Class ${clazz.qualifiedName} must have a constructor"
    )
    val f = TextFormatter()
    f.addString("--------------${clazz.simpleName}----------------")
    ctor.parameters.forEach { param ->
        val prop = clazz.memberProperties.firstOrNull { it.name == param.name }
        if (prop != null) {
            @Suppress("UNCHECKED_CAST")
            f.addRow(parameterToName(param.name, param.type), (prop as KProperty1<Any, *>).propertyToString(newObject))
        }
    }
    f.addString("------------------------------")
    // Only properties declared in this class are listed here, not inherited ones. Lateinit ones
    // are excluded, so an uninitialised field is never read.
    clazz.declaredMemberProperties
        .filterNot { prop -> ctor.parameters.any { it.name == prop.name } }
        .filter { !it.isLateinit && it.visibility == KVisibility.PUBLIC }
        .also { filteredProperties ->
            filteredProperties.forEach { prop ->
                @Suppress("UNCHECKED_CAST")
                f.addRow(parameterToName(prop.name, prop.returnType), (prop as KProperty1<Any, *>).propertyToString(newObject))
            }
        }
    f.addString("------------------------------")
    return f.toString()
}

@Suppress("unused")
fun debugStringFromCtor(newObject: Any): String {
    val clazz = newObject.javaClass.kotlin
    val ctor = clazz.primaryConstructor ?: throw IllegalArgumentException(
        "Class ${clazz.qualifiedName} must have a constructor"
    )
    // Produces ClassName(v1, v2) from the constructor-backed properties only, in parameter order.
    val props = ctor.parameters.mapNotNull { param ->
        clazz.memberProperties.firstOrNull { it.name == param.name }
    }
    @Suppress("UNCHECKED_CAST")
    val inner = props.joinToString(", ") { (it as KProperty1<Any, *>).propertyToString(newObject) }
    return "${clazz.simpleName}($inner)"
}

/**
 * Builds a row label such as id(Long): for a parameter named id of type kotlin.Long. A missing
 * name prints as null, and a missing type drops the parentheses.
 */
private fun parameterToName(name: String?, type: KType? = null) =
    (name ?: "null") +
            "${type?.let { "(${type.simpleName})" } ?: ""}" +
            ": "

// we strip out the package name from the type
private val KType.simpleName: String
    get() = if (List::class == this.classifier) {
        "List<" + this.arguments[0].type.toString().split(".").last() + ">"
    } else {
        // Only the text after the last dot is kept, so kotlin.String? becomes String? and
        // kotlin.collections.List<kotlin.String> takes the branch above and becomes List<String>.
        this.toString().split(".").last()
    }

/**
 * A null object gives the text null. Collections print as [a, b]. Byte arrays print as upper-case
 * two-digit hex, for example [0A, FF] for the bytes 10 and -1, and when printText is set the bytes
 * are also decoded with the DigitaxPrinter charset. Anything else uses its toString.
 */
private fun KProperty1<Any, *>.propertyToString(obj: Any?, printText: Boolean = false): String {
    if (obj == null) return "null"
    if (returnType.isSubtypeOf(typeOf<Collection<*>>())) {
        return "[" + (get(obj) as Collection<*>).joinToString { "$it" } + "]"
    }
    if (returnType.isByteArray) {
        val bytes = (get(obj) as ByteArray).joinToString { "%02X".format(it) }
        if (printText) {
            return "[" + bytes + "] - " + String((get(obj) as ByteArray), DigitaxCharsets.DigitaxPrinter)
        } else {
            return "[$bytes]"
        }
    }
    return "${get(obj)}"
}
