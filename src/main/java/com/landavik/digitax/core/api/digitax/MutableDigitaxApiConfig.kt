/*
 * Holds a base URL, client name and API key, all reassignable.
 */
package com.landavik.digitax.core.api.digitax

class MutableDigitaxApiConfig (
        override var baseUrl: String,
        override var clientName: String,
        override var apiKey: String
) : DigitaxApiConfig
