package com.android.altlang.dap.core.adapter

import java.util.LinkedHashMap

/**
 * Builder for free-form DAP `arguments` maps, keeping insertion order.
 *
 * Use [put] with a [DapRequestKey] for named, typed keys, or [put] with a
 * plain name for raw values.
 */
class DapRequestArgsBuilder {
  /**
   * A repeated key replaces its value but keeps its first position.
   */
  private val args = LinkedHashMap<String, Any?>()

  fun <T> put(key: DapRequestKey<T>, value: T?) {
    // A null value is stored as an explicit null entry, not removed.
    args[key.name] = value
  }

  fun put(name: String, value: Any?) {
    args[name] = value
  }

  /** Convenience: copies all entries from [other] in one shot. */
  fun putAll(other: Map<String, Any?>) {
    args.putAll(other)
  }

  /**
   * Returns a copy, so later puts leave a built map unchanged.
   */
  internal fun build(): Map<String, Any?> = args.toMap()
}
