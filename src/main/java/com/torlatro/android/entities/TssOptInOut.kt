/*
 * Gives three choices, with an explicit no-decision value rather than null.
 */
package com.torlatro.android.entities

enum class TssOptInOut {
    OPT_IN,
    OPT_OUT,
    NO_TSS_OPT_IN_OUT_DECISION
}
