// Stand-in for the platform's background progress: the task runs in the caller's coroutine (so
// cancelling the caller cancels it), and its title is logged where the IDE would show it.
package com.intellij.platform.ide.progress

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

@Suppress("UNUSED_PARAMETER")
suspend fun <T> withBackgroundProgress(
  project: Project,
  title: String,
  cancellable: Boolean,
  action: suspend CoroutineScope.() -> T,
): T {
  Logger.getInstance("#com.intellij.platform.ide.progress").info("Background task: $title")
  return coroutineScope(action)
}
