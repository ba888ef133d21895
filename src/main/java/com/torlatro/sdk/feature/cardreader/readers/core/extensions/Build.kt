package com.torlatro.sdk.feature.cardreader.readers.core.extensions

internal class Build : android.os.Build() {

    companion object {
        /**
         * True only when MODEL equals "Torlatro Terminal" exactly, case included.
         */
        fun isTorlatroTerminal(): Boolean =
            MODEL == "Torlatro Terminal"
    }
}
