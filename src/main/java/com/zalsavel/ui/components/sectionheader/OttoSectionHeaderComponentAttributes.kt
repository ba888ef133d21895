/*
 * Reads the header type from a styled-attribute array once, at construction, defaulting to DEFAULT
 * when the attribute is absent, and recycles the array even if reading throws.
 */
package com.zalsavel.ui.components.sectionheader

import android.content.res.TypedArray
import com.torlatro.sdk.R

data class OttoSectionHeaderComponentAttributes(val attrsTypedArray: TypedArray) {

  var sectionHeaderTypes: SectionHeaderTypes = SectionHeaderTypes.DEFAULT

  init {
    try {
      val value = attrsTypedArray.getInt(
        R.styleable.OttoSectionHeaderComponent_sh_type, SectionHeaderTypes.DEFAULT.value
      )
      sectionHeaderTypes = SectionHeaderTypes.findByValue(value)
    } finally {
      attrsTypedArray.recycle()
    }
  }
}
