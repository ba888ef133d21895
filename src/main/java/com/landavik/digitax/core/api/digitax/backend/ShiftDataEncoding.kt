/*
 * Lists how shift data may be encoded; Base64 is the only choice.
 */
package com.landavik.digitax.core.api.digitax.backend

enum class ShiftDataEncoding {
    Base64
}
