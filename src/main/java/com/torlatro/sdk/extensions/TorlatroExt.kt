/*
 * Converts a core Result into kotlin.Result. Success becomes success with its value, and Failure
 * becomes failure with its error.
 */
package com.torlatro.sdk.extensions

import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success

fun <T, E : Throwable> com.zalsavel.android.core.data.result.Result<T, E>.toKotlinResult(): kotlin.Result<T> =
    when (this) {
        is Success -> kotlin.Result.success(this.value)
        is Failure -> kotlin.Result.failure(this.error)
    }
