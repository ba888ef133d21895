/*
 * Throwable whose message is the given connection error text, also exposed as errorMessage.
 */
package com.obdatra.sdk.core.internal.result

class ConnectionFailure(val errorMessage: String) : Throwable(errorMessage)
