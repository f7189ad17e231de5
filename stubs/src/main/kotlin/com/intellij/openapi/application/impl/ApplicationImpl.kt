// Stand-in for the host IDE's application: services, one thread for everything, write actions
// run at once.
package com.intellij.openapi.application.impl

import com.intellij.openapi.application.Application
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Computable
import com.intellij.serviceContainer.ComponentManagerImpl

class ApplicationImpl : ComponentManagerImpl("com.intellij.applicationService", Service.Level.APP, "application"), Application {
  /**
   * Runs at once on the calling thread; IntelliJ queues it on the EDT.
   */
  override fun invokeLater(runnable: Runnable) = runnable.run()

  override fun runWriteAction(action: Runnable) = action.run()

  override fun <T : Any?> runReadAction(computation: Computable<T>): T = computation.compute()

  override fun isReadAccessAllowed(): Boolean = true

  override fun isDispatchThread(): Boolean = true

  override fun isUnitTestMode(): Boolean = false

  override fun saveSettings() = super.saveSettings()
}
