// Stand-in for the host IDE's process helpers.
package com.intellij.util.io

import kotlinx.coroutines.future.await

/** Suspends until the process ends; returns its exit code. */
suspend fun Process.awaitExit(): Int = onExit().await().exitValue()
