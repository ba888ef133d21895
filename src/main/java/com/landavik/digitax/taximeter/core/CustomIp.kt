/*
 * Defines one compile-time string constant in dotted IPv4 form.
 */
package com.landavik.digitax.taximeter.core

const val CUSTOM_IP = "192.168.0.191"
