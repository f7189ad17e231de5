/*
 * Describes one property of a module type as Gson reads it from JSON, with capitalized keys, and
 * nests child properties into a tree. Data-class equality lets the index share equal definitions.
 */
package com.android.altlang.soong.soong

import com.google.gson.annotations.SerializedName

data class Property(
  @SerializedName("Name") val name: String,
  @SerializedName("OtherNames") val otherNames: List<String>,
  @SerializedName("Type") val type: String,
  @SerializedName("Tag") val tag: String,
  @SerializedName("Text") val text: String,
  @SerializedName("OtherTexts") val otherTexts: List<String>,
  @SerializedName("Properties") val properties: List<Property>,
  @SerializedName("Default") val default: String,
  @SerializedName("Anonymous") val anonymous: Boolean,
) : Metadata
