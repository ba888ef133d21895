/*
 * Names the two sources of a result, each with a lowercase string.
 */
package com.obdatra.sdk.core.internal.types

enum class HipsResultResponder(val source: String,) {
    HIPS(
        "hips",
    ),
    SDK(
        "sdk",
    ),
}
