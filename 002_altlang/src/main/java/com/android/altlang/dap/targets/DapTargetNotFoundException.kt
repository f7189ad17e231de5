package com.android.altlang.dap.targets

/** Thrown when the target identified by [id] does not exist. */
class DapTargetNotFoundException(val id: DapTargetId) :
  RuntimeException("Target '${id.key}' from provider '${id.providerId}' does not exist")
