/*
 * Lists how shift data may be encoded; Base64 is the only option.
 */
package com.landavik.digitax.core.api.digitax

enum class ShiftDataEncoding {
    Base64
}
