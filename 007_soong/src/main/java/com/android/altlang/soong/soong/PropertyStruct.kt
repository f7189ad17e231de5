package com.android.altlang.soong.soong

import com.google.gson.annotations.SerializedName

/**
 * A named group of properties belonging to a module type.
 */
data class PropertyStruct(
  @SerializedName("Name") val name: String,
  @SerializedName("Text") val text: String,
  @SerializedName("Properties") val properties: List<Property>,
)
