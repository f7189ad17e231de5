// Stand-in for the host IDE's logger accessors.
package com.intellij.openapi.diagnostic

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
