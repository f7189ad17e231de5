package com.android.altlang.dap.core.adapter

/** Builds an `arguments` payload using a fluent DSL. See [DapRequestArgsBuilder]. */
fun buildRequestArgs(block: DapRequestArgsBuilder.() -> Unit): Map<String, Any?> =
  DapRequestArgsBuilder().apply(block).build()
