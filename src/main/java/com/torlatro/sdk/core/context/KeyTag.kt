package com.torlatro.sdk.core.context

/**
 * Key of an entry in [TorlatroGlobalContext]: its type, and a tag when one type has several
 * entries.
 */
data class KeyTag<T>(val type: Class<T>, val tag: String? = null)
