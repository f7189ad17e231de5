/*
 * Value holder whose project, socketUrl and pid default to null and macroSubstitutions to an empty
 * map.
 */
package com.android.altlang.lldb

import com.intellij.openapi.project.Project

data class LldbRuntimeContext(
  val project: Project? = null,
  val socketUrl: String? = null,
  val pid: Int? = null,
  val macroSubstitutions: Map<String, String> = emptyMap(),
)
