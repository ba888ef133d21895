/*
 * Converts Kotlin message objects to and from a binary layout by reflecting over each class's
 * primary constructor parameters in declaration order. marshal reads the public property matching
 * each parameter and writes it through a BinaryWriter, choosing the encoding from the value's
 * runtime type and its @Options. read decodes each parameter in the same order from a shared
 * BinaryReader and then calls the constructor by parameter. While reading, every decoded value is
 * stored by parameter name in a per-call cache, so a later list parameter can take its length from
 * earlier numeric fields through a @ListOptions key expression. Enums and custom types are decoded
 * through their companion objects, and list elements through a named parse function on the
 * message's companion that receives the reader and this mapper.
 */
package com.landavik.digitax.core.api.digitax.client.simple

import com.landavik.digitax.core.api.digitax.client.DigitaxCharsets
import com.landavik.digitax.core.api.digitax.client.ListOptions
import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.client.charset
import com.landavik.digitax.core.api.digitax.messages.Parsable
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.UInt8
import com.landavik.digitax.core.api.digitax.model.UIntString
import com.landavik.digitax.core.api.digitax.model.UNumber
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.util.isBoolean
import com.landavik.digitax.core.util.isByte
import com.landavik.digitax.core.util.isByteArray
import com.landavik.digitax.core.util.isInt
import com.landavik.digitax.core.util.isList
import com.landavik.digitax.core.util.isLong
import com.landavik.digitax.core.util.isShort
import com.landavik.digitax.core.util.isString
import com.landavik.digitax.core.util.isUInt16
import com.landavik.digitax.core.util.isUInt32
import com.landavik.digitax.core.util.isUInt8
import com.landavik.digitax.core.util.isUIntString
import com.landavik.digitax.core.util.isUnit
import java.io.EOFException
import java.lang.reflect.InvocationTargetException
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.KVisibility
import kotlin.reflect.full.callSuspend
import kotlin.reflect.full.companionObject
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.createType
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.javaType
import kotlin.text.Charsets

/**
 * Keeps no state between calls apart from the constant tag, and each read call builds its own
 * value cache, so one instance can map several messages.
 */
class MessageMapper {

    fun <T : Any> marshal(request: T): ByteArray {
        val writer = BinaryWriter()

        val clazz = request::class
        val constructor = clazz.primaryConstructor
            ?: throw IllegalArgumentException("Class ${clazz.qualifiedName} must have a constructor")

        for (candidate in constructor.parameters) {

            // Only the first @Options annotation on a parameter is used, and a missing one leaves
            // options null, which each type branch treats as its default width.
            val options = candidate.annotations.filterIsInstance<Options>().firstOrNull()

            if (options?.skip == true) {
                continue
            }

            // The value is looked up by name among public member properties, so every non-skipped
            // constructor parameter needs a public property with the same name.
            val memberProperty = clazz.memberProperties
                .filter { it.visibility == KVisibility.PUBLIC }
                .firstOrNull { it.name == candidate.name }
                ?: throw IllegalArgumentException("Class ${clazz.qualifiedName} has no property for constructor parameter ${candidate.name}")

            // The cast lets get accept request typed as Any, which memberProperties of the runtime
            // class would not allow otherwise.
            @Suppress("UNCHECKED_CAST")
            val value = (memberProperty as KProperty1<Any, *>).get(request)
                ?: throw IllegalArgumentException("Failed to get value ${clazz.qualifiedName}.${candidate.name}")

            marshalPropertyValue(writer, candidate, options, value)
        }

        return writer.stream.toByteArray()
    }

    /**
     * Whole-message entry point: it wraps data in a fresh reader and logs any bytes left after the
     * last parameter.
     */
    suspend inline fun <reified T : Any> read(data: ByteArray): T {
        val reader = BinaryReader(data)
        return read(T::class, reader, true)
    }

    /**
     * Reuses a caller's reader, which lets companion parse functions decode nested objects;
     * readRest set to false leaves the remaining bytes for the caller.
     */
    suspend inline fun <reified T : Any> read(reader: BinaryReader, readRest: Boolean = true): T {
        return read(T::class, reader, readRest)
    }

    /**
     * Parameters are decoded strictly in order from the reader's current position, so the class's
     * constructor must mirror the wire layout exactly.
     */
    suspend fun <T : Any> read(clazz: KClass<T>, reader: BinaryReader, readRest: Boolean = true): T {

        val constructor = clazz.primaryConstructor
            ?: throw IllegalArgumentException("Class ${clazz.qualifiedName} must have a constructor")

        val propertyValueCache = mutableMapOf<String, Any>()
        // Only parameters that decoded without error are added, so an optional parameter that
        // failed is left out and callBy fills in its default value.
        val constructorArgs: MutableList<Pair<KParameter, Any?>> = mutableListOf()

        for (p in constructor.parameters) {
            val options = p.annotations.filterIsInstance<Options>().firstOrNull()

            // A list parameter needs @ListOptions for its size and element parser; plain @Options
            // is not consulted for lists.
            if (p.type.isList) {
                val list = p.annotations.filterIsInstance<ListOptions>().firstOrNull()
                    ?: throw IllegalArgumentException("List must have a @${ListOptions::class.simpleName} annotation")
                try {
                    val value = readPropertyList(clazz, reader, p, list, propertyValueCache)
                    constructorArgs.add(p to value)
                } catch (e: Exception) {
                    isOptionalOrThrow(p, "Error reading property list ${clazz.simpleName}.${p.name} (${p.type})", e)
                }
            } else {
                try {
                    val value = readPropertyValue(reader, p, options, propertyValueCache)
                    constructorArgs.add(p to value)
                } catch (e: Exception) {
                    isOptionalOrThrow(p, "Error reading property ${clazz.simpleName}.${p.name} (${p.type})", e)
                }
            }
        }

        // Arguments are matched by KParameter, so their order in the map does not matter; any
        // required parameter that failed has already been rethrown before this call.
        val result = constructor.callBy(constructorArgs.toMap())

        // Log any bytes left over after parsing
        if (readRest) {
            try {
                // readAll consumes everything still unread, and any exception it throws is taken
                // to mean nothing was left.
                val ret = reader.readAll()
                if (ret.isNotEmpty()) {
                    log.debug(TAG, "Rest of the unparsed message[message=${clazz.simpleName}, size=${ret.size}]:) ${ret.joinToString { "%02x".format(it) }}")
                }
            } catch (e: Exception) {
                log.debug(TAG, "Nothing to unparse")
            }

        }

        return result
    }

    /**
     * isOptional is true when the constructor parameter has a default value: such read errors are
     * only logged, while any other failure is rethrown with errorText and the original exception
     * as its cause.
     */
    private fun isOptionalOrThrow(p: KParameter, errorText: String, e: Exception) {
        if (!p.isOptional) {
            throw Exception("$errorText", e)
        } else {
            log.debug(TAG, "$errorText - but it is optional)")
        }
    }

    class UnsupportedTypeException(type: KType, parameterName: String): IllegalArgumentException("Unsupported type $type on parameter $parameterName")

    /**
     * Dispatches on the runtime type of value rather than the declared parameter type, so a
     * subclass instance takes the branch of the first type it matches.
     */
    fun marshalPropertyValue(writer: BinaryWriter, parameter: KParameter, options: Options?, value: Any) {

        when (value) {
            is String -> {
                val bytes = options?.bytes ?: 0
                val maxBytes = options?.maxBytes ?: 0
                // The limit is compared with the character count, which equals the encoded byte
                // count only for single-byte charsets such as ISO-8859-1, the default used below.
                if (maxBytes != 0 && value.length > maxBytes) {
                    throw IllegalArgumentException("@Options string is longer than maxByte[$maxBytes] for \"${parameter.name}\"")
                }
                val charset = options?.charset ?: DigitaxCharsets.ISO_8859_1
                // A nonzero bytes value selects the fixed-width write, and zero selects the plain
                // one.
                if (bytes != 0) {
                    writer.write(value, bytes, charset)
                } else {
                    writer.write(value, charset)
                }
            }
            is Long -> {
                // Any @Options present is rejected, even one holding only default values.
                options?.let {
                    throw IllegalArgumentException("@Options not supported for Long parameter ${parameter.name}")
                }
                writer.write(value)
            }
            is Int -> {
                // Ints default to 4 bytes; bytes=3 selects writeInt24, and any other width is
                // rejected, matching the widths read accepts for Int.
                val bytes = options?.bytes ?: 4
                when(bytes) {
                    3 -> writer.writeInt24(value)
                    4 -> writer.write(value)
                    else -> throw IllegalArgumentException("Int parameter ${parameter.name} is only allowed to be of 3 or 4 bytes")
                }
            }
            is Short -> {
                options?.let {
                    throw IllegalArgumentException("@Options not supported for Short parameter ${parameter.name}")
                }
                writer.write(value)
            }
            is Byte -> {
                options?.let {
                    throw IllegalArgumentException("@Options not supported for Byte parameter ${parameter.name}")
                }
                writer.write(value)
            }
            is Boolean -> {
                options?.let {
                    throw IllegalArgumentException("@Options not supported for Boolean parameter ${parameter.name}")
                }
                // A Boolean takes one byte, 1 for true and 0 for false; read treats any nonzero
                // byte as true.
                writer.write(if (value) 1.toByte() else 0)
            }
            is Unit -> {
                // A Unit property marks padding: it writes that many zero bytes, one by default,
                // so bytes=3 gives 00 00 00; a width of 0 or less is rejected.
                val bytes = options?.bytes ?: 1
                if(bytes < 1) {
                    throw IllegalArgumentException("Not allowed to skip negative bytes, parameter: ${parameter.name}")
                }
                writer.write(ByteArray(bytes))
            }
            is ByteArray -> {
                // For byte arrays, bytes demands an exact length and maxBytes an upper bound, and
                // 0 in either turns that check off.
                val lengthOption = options?.bytes ?: 0

                if (lengthOption != 0 && value.size != lengthOption) {
                    throw IllegalArgumentException("@Options array is not the required size bytes[$lengthOption] for \"${parameter.name}\"")
                }

                val maxBytes = options?.maxBytes ?: 0
                if (maxBytes != 0 && value.size > maxBytes) {
                    throw IllegalArgumentException("@Options array is longer than maxByte[$maxBytes] for \"${parameter.name}\"")
                }

                writer.write(value)
            }
            is UInt8 -> {
                // UInt8 and UInt16 values ignore any @Options and always take 1 and 2 bytes.
                writer.write(value.toByte())
            }
            is UInt16 -> {
                writer.write(value.toShort())
            }
            is UInt32 -> {
                // Same width rule as Int: 4 bytes by default, or 3 through writeInt24.
                val bytes = options?.bytes ?: 4
                when(bytes) {
                    3 -> writer.writeInt24(value.toInt())
                    4 -> writer.write(value.toInt())
                    else -> throw IllegalArgumentException("UInt32 parameter ${parameter.name} is only allowed to be of 3 or 4 bytes")
                }
            }
            is UIntString -> {
                // Written as its decimal text in ISO-8859-1, using the width option when given.
                val bytes = options?.bytes ?: 0
                if (bytes != 0) {
                    writer.write(value.toString(), bytes, Charsets.ISO_8859_1)
                } else {
                    writer.write(value.toString(), charset = Charsets.ISO_8859_1)
                }
            }
            else -> {
                // Lists, enums and companion-parsed custom types are handled only by read, so
                // marshalling them fails here.
                throw UnsupportedTypeException(parameter.type, parameter.name ?: "")
            }
        }
    }

    /**
     * Fallback for enums whose companion is not Parsable: the companion must declare parse with
     * exactly one value parameter, whose type and the field's Options decide what is read, for
     * example parse(code: UInt8) reads one byte before mapping it to a constant.
     */
    private suspend fun readPropertyEnumValue(
        reader: BinaryReader,
        parameter: KParameter,
        options: Options?,
        propertyValueCache: MutableMap<String, Any>
    ): Any {
        // The cast to Class only works for plain, non-generic class types, which enum types are.
        val enumClass = (parameter.type.javaType as Class<*>).kotlin

        val companion = enumClass.companionObject
            ?: throw IllegalArgumentException("Enum \"${parameter.name}\" is missing a companion object.")

        val parseFunction = companion.memberFunctions.firstOrNull { it.name == "parse" }
            ?: throw IllegalArgumentException("Enum \"${parameter.name}\" is missing parse function.")

        if (parseFunction.parameters.size != 2) {
            throw IllegalArgumentException("Only one parameter to parse fn allowed got: parse(${parseFunction.parameters.size}) ${parseFunction.parameters})")
        }

        // Because this goes through readPropertyValue, the raw value is also cached under the
        // parse parameter's name, not the enum field's name.
        val value = readPropertyValue(reader, parseFunction.parameters[1], options, propertyValueCache)

        // The companion instance is passed as the receiver, and a null result is treated as a
        // failed lookup.
        return parseFunction.call(enumClass.companionObjectInstance, value)
            ?: throw IllegalArgumentException("Call to custom type's parse method must return the custom type")
    }

    /**
     * Returns an earlier decoded numeric value by name; any UNumber is accepted, and a missing
     * name or a non-numeric value throws.
     */
    private fun getUNumber(map: Map<String, Any>, s: String): UNumber {
            return map[s]?.let {
                if (it is UNumber) {
                    it
                }
                else {
                    throw IllegalArgumentException("Error in ListOptions. Key expression variable $s is not of UInt32")
                }
            } ?: throw IllegalArgumentException("Error in ListOptions. Key expression variable $s not found ")
    }


    /**
     * Evaluates names joined by '-' from left to right using cached values: "length - header" with
     * length=20 and header=4 gives 16, and "a-b-c" with 10, 3 and 2 gives 5. A name must belong to
     * an earlier parameter, because only decoded values are in the cache.
     */
    fun String.evaluateSubExpression(propertyValueCache: MutableMap<String, Any>) : Int {
        val keyExpressionList = this.split("-")
        val key1 = getUNumber(propertyValueCache, keyExpressionList.first().trim())

        if (keyExpressionList.size == 1) {
            return key1.toInt()
        }

        return keyExpressionList.subList(1, keyExpressionList.size).fold(key1.toInt()) { acc, s ->
            acc - getUNumber(propertyValueCache, s.trim()).toInt()
        }
    }

    /**
     * The list size is ListOptions.size when it is 0 or more; otherwise it comes from
     * keyExpression, capped at max when max is positive. With size=-1, keyExpression "count",
     * count=10 and max=4, four elements are read.
     */
    private suspend fun <T : Any> readPropertyList(
        clazz: KClass<T>,
        reader: BinaryReader,
        parameter: KParameter,
        options: ListOptions,
        propertyValueCache: MutableMap<String, Any>
    ): List<Any> {
        val keyed = options.keyExpression.isNotEmpty()
        val size: Int = if (options.size >= 0) {
            options.size
        } else {
            if (!keyed) {
                if (options.keyExpression.isEmpty()) {
                    throw IllegalArgumentException("Error in ListOptions. Key expression is empty.")
                }
                throw IllegalArgumentException("Error in ListOptions. Invalid key expression")
            }

            // A negative result makes repeat below run zero times, giving an empty list.
            val keyedSize = options.keyExpression.evaluateSubExpression(propertyValueCache)

            if (options.max >0) minOf(keyedSize, options.max) else keyedSize
        }

        // The parse function lives on the companion of the message being read, not on the
        // element's class.
        val companion = clazz.companionObject
            ?: throw IllegalArgumentException("Companion object with parse fn is required for list property ${parameter.name}")

        if (options.parseFn.isEmpty()) {
            throw IllegalArgumentException("Error in ListOptions. No parseFn specified.")
        }

        // The candidate must take the companion receiver, then a BinaryReader, then a
        // MessageMapper, and both types are compared as exact non-null types.
        val parseFn = companion.memberFunctions.firstOrNull {
                candidate ->
            val suspendArgs = 3
            candidate.name == options.parseFn
            && candidate.parameters.size == suspendArgs
            && candidate.parameters[1].type == BinaryReader::class.createType()
            && candidate.parameters[2].type == MessageMapper::class.createType()
        } ?: throw IllegalArgumentException("Error in ListOptions. The parseFn ${options.parseFn} was not found in companion object")

        val result = mutableListOf<Any>()

        try {
            repeat(size) {
                // Each element is parsed from the shared reader, and the mapper is passed in so
                // the parse function can call read for the element class.
                val listObject = parseFn.callSuspend(clazz.companionObjectInstance, reader, this)
                    ?: throw IllegalArgumentException("Failed to create list object for property ${parameter.name}")

                result.add(listObject)
            }
        } catch (e: InvocationTargetException) {
            // Running out of data ends the list with what has been read so far
            if(e.targetException !is EOFException) {
                throw e.targetException
            }
        }


        return result
    }


    /**
     * Decodes one value from the declared parameter type and its Options, then caches it under the
     * parameter name, replacing any earlier value with that name. Branches are tried in order, so
     * built-in types match before the enum and custom-type branches.
     */
    suspend fun readPropertyValue(
        reader: BinaryReader,
        parameter: KParameter,
        options: Options?,
        propertyValueCache: MutableMap<String, Any>
    ) : Any  {
        val type = parameter.type
        val classifier = type.classifier
        // The declared type must be a class; a type-parameter classifier fails this cast.
        val isEnum = (classifier as KClass<*>).isSubclassOf(Enum::class)
        // This is true for every class type, so the custom-type branch catches every class not
        // matched earlier.
        val isCustomType = type.classifier is KClass<*>

        val result: Any = when {
            type.isString -> {
                // Strings need an explicit width of at least one byte, and the charset comes from
                // the same annotation.
                val bytes = options?.bytes ?: throw IllegalArgumentException("String parameter \"${parameter.name}\" need to be annotated with @BodyMapperOption")
                if (bytes < 1) {
                    throw IllegalArgumentException("String parameter\" ${parameter.name}\" need to be at least 1 byte long")
                }
                reader.readString(bytes, options.charset)
            }
            type.isInt -> {
                // Int fields default to 4 bytes and also accept 3; other widths are rejected.
                val value = when(options?.bytes ?: 4) {
                    3 -> reader.readInt24()
                    4 -> reader.readInt32()
                    else -> throw IllegalArgumentException("Int parameter \"${parameter.name}\" is only allowed to be of 3 or 4 bytes")
                }
                value.toInt()
            }
            type.isLong -> {
                // Long fields use the same 3- or 4-byte forms as Int.
                when(options?.bytes ?: 4) {
                    3 -> reader.readInt24()
                    4 -> reader.readInt32()
                    else -> throw IllegalArgumentException("Int parameter \"${parameter.name}\" is only allowed to be of 3 or 4 bytes")
                }
            }
            type.isShort -> {
                // Elvis binds tighter than !=, so this means (options?.bytes ?: 2) != 2: no
                // annotation, or bytes=2, passes.
                if (options?.bytes ?: 2 != 2) {
                    throw IllegalArgumentException("A Short must only have size 2 parameter: \"${parameter.name}\"")
                }
                reader.readInt16().toShort()
            }
            type.isByte -> {
                if (options?.bytes ?: 1 != 1) {
                    throw IllegalArgumentException("A Byte must only have size 1 parameter: \"${parameter.name}\"")
                }
                reader.readInt8().toByte()
            }
            type.isBoolean -> {
                if (options?.bytes ?: 1 != 1) {
                    throw IllegalArgumentException("A Boolean must only have size 1 parameter: \"${parameter.name}\"")
                }
                // Any nonzero byte reads as true.
                reader.readInt8().toInt() != 0
            }
            type.isUnit -> {
                val bytes = options?.bytes ?: 1
                if(bytes < 1) {
                    throw IllegalArgumentException("Not allowed to skip negative bytes, parameter: \"${parameter.name}\"")
                }
                // Unit fields skip padding bytes, one by default, and yield Unit as the value.
                reader.skip(bytes)
                Unit
            }
            type.isUInt8 -> {
                // UInt8 and UInt16 fields ignore @Options and always read 1 and 2 bytes.
                UInt8(reader.readUInt8().toByte())
            }
            type.isUInt16 -> {
                UInt16(reader.readUInt16().toShort())
            }
            type.isUInt32 -> {
                // UInt32 fields default to 4 bytes and also accept 3, like Int.
                when(options?.bytes ?: 4) {
                    3 -> UInt32(reader.readUInt24().toInt())
                    4 -> UInt32(reader.readUInt32().toInt())
                    else -> throw IllegalArgumentException("Int parameter ${parameter.name} is only allowed to be of 3 or 4 bytes")
                }
            }
            type.isUIntString -> {
                val bytes = options?.bytes ?: throw IllegalArgumentException("String parameter \"${parameter.name}\" need to be annotated with @BodyMapperOption")
                if (bytes < 1) {
                    throw IllegalArgumentException("String parameter\" ${parameter.name}\" need to be at least 1 byte long")
                }
                val text = reader.readString(bytes, options.charset)
                // A field whose text reads as empty becomes UIntString("0").
                if (text != "") UIntString(text) else UIntString("0")
            }
            type.isByteArray -> {
                // Byte arrays are not stored in the value cache
                val bytes = options?.bytes ?: 0
                // A width of 0 reads everything remaining, so such a field only fits as the last
                // parameter; otherwise exactly bytes are read.
                return if (bytes == 0) {
                    reader.readAll()
                } else {
                    reader.read(bytes)
                }
            }
            isEnum -> {
                // A Parsable companion is tried first and is given exactly byteCount bytes; other
                // companions go through the reflective parse lookup.
                val companion = (classifier as KClass<*>).companionObjectInstance
                when (companion) {
                    is Parsable -> {
                        // Decoding as ISO-8859-1 maps each byte to one char. Encoding back with
                        // ISO-8859-1 restores the same bytes, so rawBytes is byteCount long.
                        val rawBytes = reader.readString(companion.byteCount(), DigitaxCharsets.ISO_8859_1).toByteArray(Charsets.ISO_8859_1)
                        companion.parse(rawBytes)
                    }
                    else -> {
                        readPropertyEnumValue(reader, parameter, options, propertyValueCache)
                    }
                }
            }
            isCustomType -> {
                // A non-enum class type can only be read through a Parsable companion, using the
                // same ISO-8859-1 round trip as the enum branch.
                val companion = (classifier as KClass<*>).companionObjectInstance
                when (companion) {
                    is Parsable -> {
                        val rawBytes = reader.readString(companion.byteCount(), DigitaxCharsets.ISO_8859_1).toByteArray(Charsets.ISO_8859_1)
                        companion.parse(rawBytes)
                    }
                    else -> {
                        throw UnsupportedTypeException(type, parameter.name ?: "")
                    }
                }
            }
            else -> {
                throw UnsupportedTypeException(type, parameter.name ?: "")
            }
        }

        // A parameter without a name is cached under an empty key.
        propertyValueCache[parameter.name ?: ""] = result

        return result
    }




    companion object {
        /**
         * Log tag shared by this class's debug messages.
         */
        const val TAG = "MessageMapper"
    }
}
