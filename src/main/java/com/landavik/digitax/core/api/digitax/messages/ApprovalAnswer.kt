package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

/**
 * Used as a generic YES / NO
 */
class ApprovalAnswer(val yes: Boolean) : TaximeterMessageData(command = "XYN") {
    /**
     * Always the inverse of yes; there is no third, unanswered state.
     */
    val no: Boolean
        get() = !yes
}
