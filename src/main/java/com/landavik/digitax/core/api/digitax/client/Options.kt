package com.landavik.digitax.core.api.digitax.client

/**
 * All fields have defaults, so a bare annotation is valid.
 */
@Target(
    AnnotationTarget.PROPERTY,
    AnnotationTarget.VALUE_PARAMETER
)
/**
 * Can be used to annotate fields of classes
 * */
annotation class Options(
    val bytes: Int = 0,
    val skip: Boolean = false,
    val charsetType: DigitaxCharsets.Type = DigitaxCharsets.Type.ISO_88591,
    val maxBytes: Int = 0
)
