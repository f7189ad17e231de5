/*
 * Gson fills this class from JSON whose keys are capitalised, such as "Name" and
 * "PropertyStructs".
 */
package com.android.altlang.soong.soong

import com.google.gson.annotations.SerializedName

data class ModuleType(
  @SerializedName("Name") val name: String,
  @SerializedName("PkgPath") val pkgPath: String,
  @SerializedName("Text") val text: String,
  @SerializedName("PropertyStructs") val propertyStructs: List<PropertyStruct>
) : Metadata
