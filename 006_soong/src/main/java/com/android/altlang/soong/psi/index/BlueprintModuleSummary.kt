package com.android.altlang.soong.psi.index

/**
 * Summary of module contents.
 */
data class BlueprintModuleSummary(
  val name: String,
  val ruleType: String,
  val textOffset: Int,
  val configModuleType: String?,
  val defaults: List<String>,
  val hostSupported: Boolean?,
  val deviceSupported: Boolean?,
  val enabled: Boolean?,
  val targetAndroidEnabled: Boolean?,
  val targetHostEnabled: Boolean?,
  val vendorOrProprietary: Boolean,
  val productSpecific: Boolean,
  val symlinks: List<String>,
  val sharedLibs: List<String>,
  val srcs: List<String>,
  val testSuites: List<String>,
  val testConfig: String?,
  val autoTestConfig: Boolean?,
  val unitTest: Boolean?,
  val testPerSrc: Boolean?,
)
