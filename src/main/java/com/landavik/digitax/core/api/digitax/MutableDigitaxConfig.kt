/*
 * DigitaxConfig with writable properties, so its settings can be changed in place.
 */
package com.landavik.digitax.core.api.digitax

class MutableDigitaxConfig(
    override var baseUrl: String,
    override var clientName: String,
    override var apiKey: String,
) : DigitaxConfig
