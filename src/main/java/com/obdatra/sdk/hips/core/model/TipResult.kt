package com.obdatra.sdk.hips.core.model

import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.StringBuilders

/**
 * The TipResult is returned to the SDK client when tip is selected in the UI and passed back to the calling application.
 *
 * @property tipInCents The tip amount (in cents) selected by the user, default is 0.
 * @property error      The error to return if something went wrong. null if everything was successful, default is null.
 */
data class TipResult(val tipInCents: Int = 0, val error: HipsException? = null) {

    /**
     * Replaces the generated data class toString, keeping field order tipInCents then error, e.g.
     * "TipResult(tipInCents=150, error=" followed by the error and ")".
     */
    override fun toString() = StringBuilders.createBuilder("TipResult(tipInCents=")
            .append(tipInCents)
            .append(", error=")
            .append(error)
            .append(')')
            .toString()
}
