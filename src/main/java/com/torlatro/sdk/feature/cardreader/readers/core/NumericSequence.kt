package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * Represents a numeric value that can be encoded into a command's bytes.
 *
 * @see ParametrisedCommand.Builder.param for using sequences in commands
 * @see NumericSequenceImpl
 */
public interface NumericSequence {
    /**
     * Encodes this numeric sequence into the destination array.
     *
     * @param dest Destination byte array to write encoded sequence
     * @param offset Starting offset in dest array
     * @param size Number of bytes to write from offset
     */
    public fun encode(dest: ByteArray, offset: Int, size: Int)

    /**
     * The single factory for sequences, so callers depend only on this interface and not on
     * [NumericSequenceImpl].
     */
    public companion object {
        /**
         * Creates a numeric sequence from a Long value.
         *
         * @param value Long numeric value to encode
         * @return NumericSequence for the given value
         */
        public fun of(value: Long): NumericSequence = NumericSequenceImpl(value)
    }
}
