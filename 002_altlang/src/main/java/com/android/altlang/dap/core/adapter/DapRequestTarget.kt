/*
 * Models what a debug session starts against: one launch variant and three attach variants
 * (process id, process name, host and port), each carrying a language id and an execution
 * platform. Each variant fixes its request kind through a getter, and describe turns any variant
 * into a short label.
 */
package com.android.altlang.dap.core.adapter

import com.android.altlang.dap.core.session.DapRequestKind

/**
 * Concrete request target the host wants to launch into or attach to.
 *
 * [Launch] maps to a launch request; every other variant maps to an attach request.
 */
sealed interface DapRequestTarget {
  val languageId: String
  /**
   * Every variant defaults this to the local host unless the caller passes another platform.
   */
  val platform: DapExecutionPlatform
  val kind: DapRequestKind

  data class Launch(
      val workingDir: String,
      val isPrebuiltExecutable: Boolean,
      override val languageId: String,
      override val platform: DapExecutionPlatform = DapExecutionPlatform.localHost(),
  ) : DapRequestTarget {
    /**
     * A getter rather than a constructor property, so it stays out of equals, hashCode and copy
     * and cannot disagree with the variant.
     */
    override val kind: DapRequestKind
      get() = DapRequestKind.LAUNCH
  }

  data class ProcessId(
      val pid: Long,
      override val languageId: String,
      override val platform: DapExecutionPlatform = DapExecutionPlatform.localHost(),
  ) : DapRequestTarget {
    override val kind: DapRequestKind
      get() = DapRequestKind.ATTACH
  }

  /**
   * Because defaulted waitFor precedes the required languageId, callers who skip waitFor must pass
   * languageId by name.
   */
  data class ProcessName(
      val name: String,
      val waitFor: Boolean = false,
      override val languageId: String,
      override val platform: DapExecutionPlatform = DapExecutionPlatform.localHost(),
  ) : DapRequestTarget {
    override val kind: DapRequestKind
      get() = DapRequestKind.ATTACH
  }

  data class Endpoint(
      val host: String,
      val port: Int,
      override val languageId: String,
      override val platform: DapExecutionPlatform = DapExecutionPlatform.localHost(),
  ) : DapRequestTarget {
    override val kind: DapRequestKind
      get() = DapRequestKind.ATTACH
  }
}

/**
 * The when is exhaustive over the sealed interface, so a new variant will not compile without a
 * branch; for example, Endpoint("localhost", 5005, …) yields "localhost:5005".
 */
fun DapRequestTarget.describe(): String =
    when (this) {
      is DapRequestTarget.Launch -> "program"
      is DapRequestTarget.ProcessId -> "pid $pid"
      is DapRequestTarget.ProcessName -> name
      is DapRequestTarget.Endpoint -> "$host:$port"
    }
