package com.landavik.digitax.core.api.digitax.client

/**
 * Can be used to annotate fields of classes
 * */
@Target(
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER
)
/**
 * parseFn has no default, so every use must name it; size defaults to -1.
 */
annotation class ListOptions(
    val keyExpression: String = "",
    val max: Int = 0,
    val parseFn: String,
    val size: Int = -1,
)
