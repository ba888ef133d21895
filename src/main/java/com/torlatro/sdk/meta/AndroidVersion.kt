package com.torlatro.sdk.meta

/**
 * Android API levels the SDK checks against.
 */
enum class AndroidVersion(override val code: Int) : Version {
    KitKatWatch(20),
    Marshmallow(23),
    Oreo(26),
}
