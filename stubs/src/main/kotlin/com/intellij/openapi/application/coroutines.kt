// Stand-in for the platform's coroutine helpers: read actions run through the application (which
// allows reads at any time) and the EDT dispatcher is one daemon thread of its own.
package com.intellij.openapi.application

import com.intellij.openapi.util.Computable
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

suspend fun <T> readAction(action: () -> T): T = ApplicationManager.getApplication().runReadAction(Computable { action() })

private val edtDispatcher = Executors.newSingleThreadExecutor { Thread(it, "EDT (stand-in)").apply { isDaemon = true } }.asCoroutineDispatcher()

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext
  get() = edtDispatcher
