/*
 * Groups the shift, trip, printer and vehicle services that TaximeterCore.init builds over one
 * shared API, so callers reach them through one object.
 */
package com.landavik.digitax.core

import com.landavik.digitax.core.service.PrinterService
import com.landavik.digitax.core.service.ShiftService
import com.landavik.digitax.core.service.TripService
import com.landavik.digitax.core.service.VehicleService

class TaximeterCoreServices(
    val shift: ShiftService,
    val trip: TripService,
    val printer: PrinterService,
    val vehicle: VehicleService,
)
