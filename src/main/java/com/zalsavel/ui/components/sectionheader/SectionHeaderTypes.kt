/*
 * Maps integer attribute values to header types; unknown values resolve to DEFAULT.
 */
package com.zalsavel.ui.components.sectionheader

enum class SectionHeaderTypes(val value: Int) {
  DEFAULT(0),
  SMALL(1);

  companion object {
    fun findByValue(value: Int) = values().firstOrNull { it.value == value } ?: DEFAULT
  }
}
