/*
 * Holds a response code and an optional map from keys to string arrays.
 */
package com.torlatro.sdk.commons.network.service

internal class ServiceResponse(val code: Int, val payload: Map<String, @JvmSuppressWildcards Array<out String>>?) {

}
