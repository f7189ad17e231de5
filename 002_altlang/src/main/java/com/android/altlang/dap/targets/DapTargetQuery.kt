package com.android.altlang.dap.targets

import com.intellij.openapi.vfs.VirtualFile

/** Scope of a target lookup. All fields optional: set what you know. */
data class DapTargetQuery(
  val file: VirtualFile? = null,
  val directory: VirtualFile? = null,
  val kinds: Set<DapTargetKind>? = null,
  /** Free-text filter. */
  val text: String? = null,
  val limit: Int = DEFAULT_LIMIT,
) {
  /** True when at least one field narrows the query. */
  fun isScoped(): Boolean =
    file != null || directory != null || kinds != null || !text.isNullOrBlank()

  companion object {
    // Used when no limit is passed. isScoped ignores limit, so a query setting only limit counts
    // as unscoped.
    const val DEFAULT_LIMIT: Int = 50
  }
}
