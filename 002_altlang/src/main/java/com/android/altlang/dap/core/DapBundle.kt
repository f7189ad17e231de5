/*
 * Looks up the debugger's localized message texts by key, filling in the given parameters.
 */
package com.android.altlang.dap.core

import com.intellij.DynamicBundle

/** The debugger's user-visible texts (`messages/DapBundle.properties`). */
object DapBundle : DynamicBundle(DapBundle::class.java, "messages.DapBundle") {
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
