package com.android.altlang.dap.core.adapter

/** A named request argument whose values have type [T]; equal by name. */
class DapRequestKey<T>(val name: String) {
  override fun equals(other: Any?): Boolean = other is DapRequestKey<*> && other.name == name

  override fun hashCode(): Int = name.hashCode()

  override fun toString(): String = name
}

/** Builds an `arguments` payload using a fluent DSL. See [DapRequestArgsBuilder]. */
fun buildRequestArgs(block: DapRequestArgsBuilder.() -> Unit): Map<String, Any?> =
  DapRequestArgsBuilder().apply(block).build()
