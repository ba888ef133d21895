/*
 * Describes one named value: its address, type, default and description.
 */
package com.landavik.digitax.core.api.digitax

class DataPoint(val name: String, val address: Int, val type: DataType, val defaultValue: Long, val description: String)
