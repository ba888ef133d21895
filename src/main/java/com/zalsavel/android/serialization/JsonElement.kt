package com.zalsavel.android.serialization

/**
 * A JSON value; its toString is its JSON text.
 */
abstract class JsonElement
