/*
 * Two authorization modes, each holding a lowercase string in its type property.
 */
package com.obdatra.sdk.hips.common.model

enum class AuthorizationMethod(val type: String) {
    ONLINE("online"),
    OFFLINE("offline")
}
