/*
 * Names parameter file kinds by string; getType maps a string back to an entry, returning UNKNOWN
 * for null or any unmatched string.
 */
package com.obdatra.sdk.core.internal.types

enum class ParamFileType(val type: String,) {
    FIRMWARE(
        "firmware",
    ),
    FIRMWARE_OS(
        "firmware_os",
    ),
    /**
     * Several strings differ from the entry name: FIRMWARE_OS_SUPPORT, for example, uses
     * "firmware_os_support_file", so conversions must match on type, not on name.
     */
    FIRMWARE_OS_SUPPORT(
        "firmware_os_support_file",
    ),
    FIRMWARE_KERNEL(
        "firmware_kernel",
    ),
    FIRMWARE_KERNEL_SUPPORT(
        "firmware_kernel_support_file",
    ),
    FIRMWARE_MPI(
        "firmware_mpi",
    ),
    FIRMWARE_MPI_SUPPORT(
        "firmware_mpi_support_file",
    ),
    CONFIG(
        "config",
    ),
    OTHER(
        "other",
    ),
    LOGO(
        "logo"),
    CAPKEY(
        "capkey",
    ),
    DUKPT_SRED_KEYS(
        "dukpt_sred_keys",
    ),
    DUKPT_PIN_KEYS(
        "dukpt_pin_keys",
    ),
    CERTIFICATE(
        "certificate",
    ),
    SIGNATURE(
        "signature",
    ),
    LOG_FILE(
        "log_file",
    ),
    KEY_GENERAL(
        "key_general",
    ),
    TEMPLATE(
        "template",
    ),
    UNKNOWN(
        "unknown",
    ),
    ;

    companion object {

        fun getType(type: String?,): ParamFileType {
            return try {
                // getType("logo") returns LOGO, while getType("LOGO") returns UNKNOWN, because
                // comparison is exact.
                entries.find { it.type == type } ?: UNKNOWN
            } catch (e: Exception) {
                UNKNOWN
            }
        }

    }
}
