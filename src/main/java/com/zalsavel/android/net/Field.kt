/*
 * Holds one form field; its builder URL-encodes the name and the value's toString result.
 */
package com.zalsavel.android.net

class Field(val name: String, val value: Any) {

    @RequestDsl
    class Builder {

        var name: String = ""
        var value: Any = ""

        fun build(): Field {
            return Field(name.urlEncode(), value.toString().urlEncode())
        }
    }
}
