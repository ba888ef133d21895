package com.landavik.digitax.core.model

import com.landavik.digitax.core.api.digitax.messages.ShiftData

/**
 * Implementation of EmptyShiftData that contains raw binary data without structured model information.
 *
 * It implements the EmptyShiftData interface but provides a null value for the model property.
 *
 * @property id The identifier of the shift record, or null if not available
 * @property driverID The identifier of the driver associated with the shift, or null if not available
 * @property registrationID The identifier of the vehicle registration associated with the shift, or null if not available
 * @property data The raw binary data of the shift, or null if not available
 */
public data class RawShiftData(
    override val id: Int? = null,
    override val driverID: String? = null,
    override val registrationID: String? = null,
    override val data: ByteArray? = null,
) : EmptyShiftData {
  /**
   * Returns null as this implementation does not provide structured shift model information.
   */
  override val model: ShiftData?
    get() = null
}
