/*
 * Marker annotation with no members, kept only in source and absent from compiled classes.
 */
package com.torlatro.sdk.feature.qrc.model

import kotlin.annotation.AnnotationRetention

@Retention(AnnotationRetention.SOURCE)
annotation class TaxRateType
