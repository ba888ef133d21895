/*
 * Builds each reference KType once with typeOf, so comparisons against a field's type reuse the
 * same instances rather than creating new ones per check. Nullable and non-null forms are kept as
 * separate entries because KType equality includes nullability.
 */
package com.landavik.digitax.core.util

import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.UInt8
import com.landavik.digitax.core.api.digitax.model.UIntString
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * The reference types that the KType checks in ReflectionUtil compare message fields against.
 */
object ReflectionTypes {
    val string: KType = typeOf<String>()
    /**
     * typeOf<String?>() is not equal to typeOf<String>(), so a field declared String? matches only
     * this entry and never string.
     */
    val stringNullable: KType = typeOf<String?>()
    val long: KType = typeOf<Long>()
    val longNullable: KType = typeOf<Long?>()
    val int: KType = typeOf<Int>()
    val intNullable: KType = typeOf<Int?>()
    val short: KType = typeOf<Short>()
    val shortNullable: KType = typeOf<Short?>()
    val byte: KType = typeOf<Byte>()
    val byteNullable: KType = typeOf<Byte?>()
    val boolean: KType = typeOf<Boolean>()
    val booleanNullable: KType = typeOf<Boolean?>()
    val unit: KType = typeOf<Unit>()
    val uInt8: KType = typeOf<UInt8>()
    val uInt8Nullable: KType = typeOf<UInt8?>()
    val uInt16: KType = typeOf<UInt16>()
    val uInt16Nullable: KType = typeOf<UInt16?>()
    val uInt32: KType = typeOf<UInt32>()
    val uInt32Nullable: KType = typeOf<UInt32?>()
    val uIntString: KType = typeOf<UIntString>()
    val uIntStringNullable: KType = typeOf<UIntString?>()
    /**
     * Only the non-null ByteArray form is held here, so a ByteArray? field matches none of these
     * entries.
     */
    val byteArray: KType = typeOf<ByteArray>()
}
