/*
 * Lists the printer states, from ready through faults like no paper.
 */
package com.landavik.digitax.core.model

enum class PrinterStatus {
    READY,
    OUT_OF_PAPER,
    BUSY,
    POWER_OFF,
    LEVER_IS_OPEN,
    NOT_RESPONDING
}
