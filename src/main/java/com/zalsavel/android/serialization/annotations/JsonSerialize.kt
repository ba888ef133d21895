package com.zalsavel.android.serialization.annotations

/**
 * The JSON key of the annotated field, property or constructor parameter.
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonSerialize(val value: String)
