/*
 * Kinds of target that a DapTargetQuery can filter on through its kinds set.
 */
package com.android.altlang.dap.targets

enum class DapTargetKind {
  EXECUTABLE,
  TEST,
  SCRIPT,
  APP,
  LIBRARY,
}
