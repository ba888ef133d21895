/*
 * Represents a negative approval answer: a message with no fields of its own, identified only by
 * its command code.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

class ApprovalAnswerNo : TaximeterMessageData(command = ApprovalAnswerNo.COMMAND) {
    companion object {
        const val COMMAND = "Y0"
    }
}
