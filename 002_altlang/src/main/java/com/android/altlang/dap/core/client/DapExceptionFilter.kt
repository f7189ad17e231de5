package com.android.altlang.dap.core.client

/** An exception breakpoint filter the adapter offers. */
data class DapExceptionFilter(
  val filter: String,
  val label: String,
  val description: String?,
  val default: Boolean,
  val supportsCondition: Boolean,
  val conditionDescription: String?,
)
