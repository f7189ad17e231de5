package com.android.altlang.dap.targets

import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapProcessRef
import com.android.altlang.dap.core.session.DapRequestKind
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * A source of debugger targets (see [DapTargets]).
 *
 * Implementations are created per project by a [DapTargetsProviderFactory].
 * Providers that implement [com.intellij.openapi.Disposable] are disposed
 * together with [DapTargetsService], or when their factory extension is removed.
 */
interface DapTargetsProvider {
  /** Short provider id, for tracing / error messages. */
  val id: String

  /** Targets in scope matching [query]. `null` = not mine. */
  suspend fun find(query: DapTargetQuery): List<DapTarget>?

  /** The target with exactly [id], or `null` (not present / not this provider's kind). */
  suspend fun lookup(id: DapTargetId): DapTarget?

  /**
   * The value dimensions a partial selection leaves open on [target], given the
   * [partial] values already chosen. Empty by default.
   */
  suspend fun axes(target: DapTarget, partial: Map<String, String>): List<DapTargetAxis>? = emptyList()

  /** Builds the runnable target for [selection] and [purpose]. `null` = not mine. */
  suspend fun resolve(selection: DapTargetSelection, purpose: DapRequestKind): DapResolvedTarget?

  /**
   * Identifies what an attach query refers to and how it matches this provider's
   * targets — see [DapTargetMatch]. `null` by default (nothing identified).
   */
  suspend fun identify(query: DapIdentifyQuery): DapTargetMatch? = null

  /**
   * Where the source definition of [id] is declared, for code navigation.
   * `null` by default (no declaration known).
   */
  suspend fun declaration(id: DapTargetId): PsiElement? = null

  /**
   * The live processes behind [target], optionally narrowed by the request's
   * execution [platform]. Empty by default (no live processes known).
   */
  suspend fun runningInstances(target: DapTarget, platform: DapExecutionPlatform? = null): List<DapProcessRef>? = emptyList()

  /**
   * The mutation stream for this provider's target set. `emptyFlow()` by default —
   * providers with mutable target sets override this.
   */
  fun getChanges(): Flow<Unit> = emptyFlow()

  /**
   * The target declaration sites found in [file]. Not suspend, so it can be called
   * directly. Empty by default (not handling this file).
   */
  fun anchorsIn(file: PsiFile): List<DapTargetAnchor> = emptyList()
}
