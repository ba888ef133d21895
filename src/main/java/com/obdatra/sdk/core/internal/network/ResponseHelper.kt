/*
 * Single-method contract for persisting a string value taken from a response.
 */
package com.obdatra.sdk.core.internal.network

interface ResponseHelper {

    fun save(value: String)
}
