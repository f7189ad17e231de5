/*
 * Bundles four value-tree capabilities, each defaulting to its NONE object; overlay builds a new
 * bundle field by field, taking the other bundle's entry wherever it is not the NONE instance,
 * compared by identity.
 */
package com.android.altlang.dap.core.session.ext

/**
 * The value tree's capability bundle.
 */
class DapValueTreeServices(
  val format: DapValueFormat = DapValueFormat.NONE,
  val watchpoint: DapWatchpointService = DapWatchpointService.NONE,
  val inlineValues: DapInlineValues = DapInlineValues.NONE,
  val fullValue: DapFullValueProvider = DapFullValueProvider.NONE,
) {
  /** The non-NONE field of [other] wins. */
  fun overlay(other: DapValueTreeServices) = DapValueTreeServices(
    if (other.format !== DapValueFormat.NONE) other.format else format,
    if (other.watchpoint !== DapWatchpointService.NONE) other.watchpoint else watchpoint,
    if (other.inlineValues !== DapInlineValues.NONE) other.inlineValues else inlineValues,
    if (other.fullValue !== DapFullValueProvider.NONE) other.fullValue else fullValue,
  )

  companion object {
    // Every field is NONE, so x.overlay(EMPTY) keeps all of x's fields and EMPTY.overlay(y) yields
    // y's fields.
    val EMPTY = DapValueTreeServices()
  }
}
