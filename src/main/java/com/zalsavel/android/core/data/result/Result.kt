package com.zalsavel.android.core.data.result

/**
 * The outcome of an operation: a [Success] with its value or a [Failure] with its error.
 */
sealed class Result<out T, out E : Throwable>

class Success<out T>(val value: T) : Result<T, Nothing>() {
    override fun toString(): String = "Success($value)"
}

class Failure<out E : Throwable>(val error: E) : Result<Nothing, E>() {
    override fun toString(): String = "Failure($error)"
}

fun <T, E : Throwable, R> Result<T, E>.map(transform: (T) -> R): Result<R, E> = when (this) {
    is Success -> Success(transform(value))
    is Failure -> this
}

/**
 * A failure becomes a success with the value [resume] makes of its error.
 */
fun <T, E : Throwable> Result<T, E>.onErrorResume(resume: (E) -> T): Result<T, E> = when (this) {
    is Success -> this
    is Failure -> Success(resume(error))
}

/**
 * The value, or the error thrown.
 */
fun <T, E : Throwable> Result<T, E>.get(): T = when (this) {
    is Success -> value
    is Failure -> throw error
}

fun <T, E : Throwable> Result<T, E>.getOrNull(): T? = (this as? Success)?.value
