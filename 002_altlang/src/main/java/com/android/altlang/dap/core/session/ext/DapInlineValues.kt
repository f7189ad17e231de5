package com.android.altlang.dap.core.session.ext

import com.intellij.openapi.vfs.VirtualFile

/**
 * Line numbers in **file** on which an inline value for **name** should be shown, relative to
 * **anchorLine**, or an empty list to decline.
 */
interface DapInlineValues {
  fun linesFor(file: VirtualFile, name: String, anchorLine: Int): List<Int>

  companion object {
    // overlay treats only this instance as absent, so an equivalent no-op object would override
    // another bundle.
    val NONE: DapInlineValues = object : DapInlineValues {
      override fun linesFor(file: VirtualFile, name: String, anchorLine: Int) = emptyList<Int>()
    }
  }
}
