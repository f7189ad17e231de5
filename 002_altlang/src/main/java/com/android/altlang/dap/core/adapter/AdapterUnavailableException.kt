package com.android.altlang.dap.core.adapter

import com.intellij.execution.ExecutionException

/** The debug adapter cannot be found, provisioned or started. */
class AdapterUnavailableException : ExecutionException {
  constructor(message: String) : super(message)
  constructor(message: String, cause: Throwable) : super(message, cause)
}
