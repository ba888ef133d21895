/*
 * Reads an Options annotation's Charset straight from its charsetType.
 */
package com.landavik.digitax.core.api.digitax.client

import java.nio.charset.Charset

val Options.charset: Charset get() = charsetType.charset
