package com.obdatra.sdk.core.internal.terminal.types.miura.utils.apache

/**
 * Thrown when hex text cannot be decoded.
 */
class DecoderException(message: String) : Exception(message)
