/*
 * Describes one parameter file to update; index and total default to 0, and the file content is
 * carried as a Base64 string.
 */
package com.obdatra.sdk.core.internal.model

import com.obdatra.sdk.core.internal.types.ParamFileType

data class ParamUpdate(
    val index: Int = 0,
    val total: Int = 0,
    val id: String,
    val fileName: String,
    val fileType: ParamFileType,
    val fileVersion: String,
    val fileContentBase64: String,
    val resourceUrl: String,
)
