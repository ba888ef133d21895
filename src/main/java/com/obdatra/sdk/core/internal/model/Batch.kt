/*
 * Wraps a single hash string as a value-compared data class.
 */
package com.obdatra.sdk.core.internal.model

data class Batch(val hash: String)
