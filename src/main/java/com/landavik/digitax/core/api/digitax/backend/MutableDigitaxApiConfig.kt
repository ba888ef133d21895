/*
 * DigitaxApiConfig whose fields can be reassigned; asDigitaxApiConfig returns this same object
 * typed as the interface.
 */
package com.landavik.digitax.core.api.digitax.backend

class MutableDigitaxApiConfig(
    override var taximeterShiftApiUrl: String,
    override var digitaxServiceApiUrl: String,
    override var clientName: String,
    override var apiKey: String
) : DigitaxApiConfig {

    fun asDigitaxApiConfig(): DigitaxApiConfig = this
}
