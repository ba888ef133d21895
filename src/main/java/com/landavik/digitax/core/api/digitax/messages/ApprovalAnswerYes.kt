/*
 * Represents a positive approval answer: a message with no fields of its own, identified only by
 * its command code.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

class ApprovalAnswerYes : TaximeterMessageData(command = ApprovalAnswerYes.COMMAND) {
    companion object {
        const val COMMAND = "Y1"
    }
}
