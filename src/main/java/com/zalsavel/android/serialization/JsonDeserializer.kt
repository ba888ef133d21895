package com.zalsavel.android.serialization

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.reflect.KClass

/**
 * Builds objects from JSON text. Objects are built through a constructor whose parameters all
 * carry [com.zalsavel.android.serialization.annotations.JsonSerialize] keys, or else from the
 * class's annotated fields.
 */
interface JsonDeserializer {

    /**
     * For generic targets, e.g. `object : TypeWrapper<List<Item>>() {}`.
     */
    fun <T : Any> deserialize(json: String, typeWrapper: TypeWrapper<T>): T

    fun <T : Any> deserialize(json: String, type: KClass<T>): T

    /**
     * Captures the full type given as [T] by a subclass.
     */
    abstract class TypeWrapper<T> {
        private val type: Type =
            (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]

        val rawType: Class<*> = type.rawClass()

        val genericTypeArguments: Array<Type> = type.getGenericTypeArguments()
    }

    companion object {
        fun create(): JsonDeserializer = JsonDeserializerImpl()
    }
}
