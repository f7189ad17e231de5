package com.android.altlang.dap.core.adapter

/**
 * A finding that can block or degrade a debug session, e.g. from an attach preflight.
 *
 * @property code stable identifier such as `process.not_found`.
 * @property remedy what the user can do about it.
 */
data class DapDiagnostic(
  val severity: Severity,
  val code: String,
  val message: String,
  val remedy: String? = null,
  val docsUrl: String? = null,
) {
  enum class Severity { ERROR, WARNING }

  /** One line: the message, then the remedy and the documentation link when present. */
  fun render(): String = listOfNotNull(message, remedy, docsUrl?.let { "See $it" }).joinToString(" ")
}
