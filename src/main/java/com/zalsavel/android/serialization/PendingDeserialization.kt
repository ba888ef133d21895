/*
 * Holds a target class, its generic type arguments and collected children.
 */
package com.zalsavel.android.serialization

import java.lang.reflect.Type

data class PendingDeserialization(
    val clazz: Class<*>,
    val genericTypeArgs: Array<Type>,
    val children: MutableList<Any>,
)
