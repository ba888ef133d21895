/*
 * Declares a marker annotation with no members, kept only in source.
 */
package com.torlatro.sdk.feature.qrc.model

import kotlin.annotation.AnnotationRetention

@Retention(AnnotationRetention.SOURCE)
annotation class ProductType
