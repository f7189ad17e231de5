package com.android.altlang.dap.core.adapter

import com.android.altlang.dap.core.run.DapTransportBlueprint
import com.android.altlang.dap.core.session.DapRequestKind
import com.android.altlang.dap.core.session.DapSessionRequest
import com.android.altlang.dap.core.symbols.DapSymbolResolver
import java.nio.file.Path
import kotlin.time.Duration

/**
 * A debug adapter the IDE can start (extension point `com.android.altlang.dap.adapterDescriptor`):
 * where its binary is, how to spawn and reach it, and what its requests look like.
 */
interface DapAdapterDescriptor {
  /** Stable id that bindings and sessions refer to. */
  val id: String

  val displayName: String

  /** Release of the adapter this descriptor provisions, when it pins one. */
  val releaseTag: String? get() = null

  /** The adapter's binary when it is already present, without provisioning it. */
  fun resolve(): Path? = null

  /** The adapter's binary, provisioned if needed. */
  @Throws(AdapterUnavailableException::class)
  fun provision(): Path = resolve() ?: throw AdapterUnavailableException("$displayName is not available")

  /** Whether [provision] yields an executable (checked before spawning) rather than some other artifact. */
  val provisionsExecutableBinary: Boolean get() = true

  /** How to start the adapter from [binary] and connect to it. */
  fun spawnSpec(binary: Path): DapServerSpawnSpec

  /** Protocol extensions, created fresh for each client. */
  fun protocolExtensions(): List<DapProtocolExtension> = emptyList()

  /** Prompt of the debug console, or null for none. */
  val consolePrompt: String? get() = null

  /** Key under which dialect-specific request arguments are kept. */
  val requestDialect: String get() = id

  /** Launch-configuration `type` values this adapter serves. */
  val vsCodeTypes: Set<String> get() = emptySet()

  /** Attach targets the adapter supports. */
  val attachTargets: Set<DapAttachTargetKind> get() = emptySet()

  fun supportsPlatform(platform: DapExecutionPlatform): Boolean = platform.isLocal

  /** Writes what [target] needs into the request arguments. */
  fun adjustRequestArgs(args: MutableMap<String, Any?>, target: DapRequestTarget) = Unit

  /** Where the adapter would find symbols for the given request arguments, or null when unknown. */
  fun symbolResolver(
    args: Map<String, Any?>,
    platform: DapExecutionPlatform,
    environment: Map<String, String>,
  ): DapSymbolResolver? = null

  /** Host-side checks to run before attaching to [target]. */
  fun attachPreflight(target: DapRequestTarget): List<DapDiagnostic> = emptyList()

  fun teardownTimeout(target: DapRequestTarget): Duration = DapSessionRequest.DEFAULT_TEARDOWN_TIMEOUT

  /** The request sent on the wire for [target]. */
  fun wireRequest(target: DapRequestTarget): DapRequestKind = target.kind

  /** A transport to an adapter that already runs, or null to spawn one. */
  fun runningAdapterTransport(target: DapRequestTarget): DapTransportBlueprint? = null
}
