/*
 * Sealed workshop data type whose one subclass, Norway, holds three read-only values.
 */
package com.landavik.sdk

/**
 * Being sealed lets a when over it cover every case without else.
 */
sealed class WorkshopData {
    class Norway(val carName: String, val kConstant: Int, val taximeterId: String) : WorkshopData()
}
