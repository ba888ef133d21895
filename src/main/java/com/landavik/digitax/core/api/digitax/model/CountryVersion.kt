/*
 * Derives the country from a version name; only "F4G06" and "F4G01" are recognised, and every
 * other name means Sweden.
 */
package com.landavik.digitax.core.api.digitax.model

enum class CountryVersion {
    Sweden,
    Norway,
    Finland;

    companion object {
        fun fromString(versionName: String): CountryVersion =
            when (versionName) {
              "F4G06" -> Finland
              "F4G01" -> Norway
              else -> Sweden
            }
    }
}
