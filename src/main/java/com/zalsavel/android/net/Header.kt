/*
 * Holds one header's name and value, which are not encoded, plus the names of two common headers.
 */
package com.zalsavel.android.net

class Header(val name: String, val value: String) {

    @RequestDsl
    class Builder {

        var name: String = ""
        var value: String = ""

        fun build(): Header {
            return Header(name, value)
        }
    }

    companion object {
        const val NAME_CONTENT_TYPE = "Content-Type"
        const val NAME_ACCEPT = "Accept"
    }
}
