package com.android.altlang.dap.targets

import com.intellij.openapi.project.Project

/**
 * Extension-point interface for [DapTargetsProvider]: `create` receives [project]
 * and returns the provider, or `null` when none is available for this project.
 * [DapTargetsService] calls `create` lazily and caches the result per factory.
 */
interface DapTargetsProviderFactory {
  /**
   * Runs once per factory until its extension is removed; a null result is cached too.
   */
  fun create(project: Project): DapTargetsProvider?
}
