/*
 * Collects caller key/value references under a byte cap and builds a snapshot. put rejects
 * reserved keys, duplicate keys and any entry that would push the running byte total of keys plus
 * values over the limit. A rejected put throws before changing anything, so the builder stays
 * usable.
 */
package com.torlatro.sdk.feature.qrc.model

class QrcReferencesBuilder {

    private val references = mutableMapOf<String, String>()
    private var size = 0

    fun put(key: String, value: String) = apply {
        require(!RESERVED_KEYS.contains(key)) { "Key '$key' is reserved for internal use" }
        require(!references.containsKey(key)) { "Key '$key' already exists" }
        // Counts encoded bytes, not characters: key "id" with value "42" adds 4, and a two-byte
        // character counts twice.
        val resultingReferenceSize: Int = key.toByteArray().size + value.toByteArray().size
        require(size + resultingReferenceSize <= MAX_REFERENCE_SIZE_IN_BYTES) {
            "Reference object can't contain more than $MAX_REFERENCE_SIZE_IN_BYTES bytes. Requested size is ${size + resultingReferenceSize}"
        }
        references[key] = value
        size += resultingReferenceSize
    }

    fun build(): QrcReferences {
        // Copies the map so puts made after build do not alter an already built QrcReferences.
        return QrcReferencesImpl(references.toMutableMap())
    }
}
