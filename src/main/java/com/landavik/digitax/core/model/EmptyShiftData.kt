/*
 * Describes a shift record by optional id, raw bytes, driver, registration and parsed message
 * model, all nullable. The companion builds fixed instances: one with every field null, and one
 * carrying only an id.
 */
package com.landavik.digitax.core.model

import com.landavik.digitax.core.api.digitax.messages.ShiftData

interface EmptyShiftData {
    val id: Int?
    val data: ByteArray?
    val driverID: String?
    val registrationID: String?
    val model: ShiftData?
    val sve06Model: ShiftData? get() = model as? ShiftData.SVE06
    val svm05Model: ShiftData? get() = model as? ShiftData.SVM05

    companion object {
        val EMPTY: EmptyShiftData = object : EmptyShiftData {
            override val id: Int?
                get() = null
            override val data: ByteArray?
                get() = null
            override val driverID: String?
                get() = null
            override val registrationID: String?
                get() = null
            override val model: ShiftData?
                get() = null
        }

        /**
         * Each call returns a new object whose id yields shiftID and whose other fields stay null.
         */
        fun shiftIDOnly(shiftID: Int): EmptyShiftData {
            return object : EmptyShiftData {
                override val id: Int?
                    get() = shiftID
                override val data: ByteArray?
                    get() = null
                override val driverID: String?
                    get() = null
                override val registrationID: String?
                    get() = null
                override val model: ShiftData?
                    get() = null
            }
        }
    }
}
