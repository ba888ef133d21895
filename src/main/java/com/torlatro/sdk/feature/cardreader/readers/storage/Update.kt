/*
 * Holds a context string, a list of parametrised commands and a hash.
 */
package com.torlatro.sdk.feature.cardreader.readers.storage

import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand

class Update(val context: String, val commands: List<ParametrisedCommand>, val hash: String)
