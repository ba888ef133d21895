/*
 * Wraps an integer count of cents that is edited one digit at a time, like keypad entry, and
 * prints it as dollars and cents.
 */
package com.obdatra.sdk.core.internal.model

data class Money(private val m: Int) {
    fun get(): Int {
        return m
    }

    private val cents: Int
        get() = m % 100

    private val dollars: Int
        get() = m / 100

    // Appends a digit (0-9), "0" (10) or "00" (100) to the amount
    fun add(other: Money): Money {
        // Each case shifts the amount left by decimal places: 123 plus 4 gives 1234, plus 10 gives
        // 1230, and plus 100 gives 12300.
        return when {
            other.get() >= 0 && other.get() < 10 -> {
                Money(m * 10 + other.get())
            }
            other.get() == 10 -> {
                Money(m * 10)
            }
            other.get() == 100 -> {
                Money(m * 100)
            }
            else -> throw UnsupportedOperationException("Money value not supported: " + other.get())
        }
    }

    // Removes the last digit of the amount
    fun subtract(): Money {
        return Money(m / 10)
    }

    override fun toString(): String {
        // Pads cents to two digits, so 1234 prints 12.34 and 5 prints 0.05.
        return dollars.toString() + "." + (if (cents == 0) "00" else if (cents < 10) "0$cents" else cents.toString())
    }

}
