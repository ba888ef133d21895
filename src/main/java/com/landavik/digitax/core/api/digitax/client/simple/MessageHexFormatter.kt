/*
 * Formats a byte as two lowercase hex digits, e.g. 10 gives "0a" and -1 gives "ff".
 */
package com.landavik.digitax.core.api.digitax.client.simple

private object MessageHexFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
