// Stand-in for the platform's Kotlin write-action helper: runs through the application.
package com.intellij.openapi.application

fun <T> runWriteAction(runnable: () -> T): T {
  var result: Result<T>? = null
  ApplicationManager.getApplication().runWriteAction { result = runCatching(runnable) }
  return result!!.getOrThrow()
}
