/*
 * Gson maps the capitalised JSON keys onto these fields, including the package's module types.
 */
package com.android.altlang.soong.soong

import com.google.gson.annotations.SerializedName

data class Package(
  @SerializedName("Name") val name: String,
  @SerializedName("Path") val path: String,
  @SerializedName("Text") val text: String,
  @SerializedName("ModuleTypes") val moduleTypes: List<ModuleType>
)
