/*
 * A function object that always throws TaximeterAPIException, so it fits wherever a
 * Nothing-returning fallback is expected.
 */
package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.TaximeterAPIException

internal object GeneralInformationMissing : () -> Nothing {
  override fun invoke(): Nothing {
    throw TaximeterAPIException(msg = "Didn't receive General Information")
  }
}
