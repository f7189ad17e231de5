package com.android.altlang.dap.targets

import com.android.altlang.dap.core.adapter.DapAdapterDescriptor
import com.android.altlang.dap.core.adapter.DapDiagnostic
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.session.DapPathRemap
import java.nio.file.Path

/**
 * A [DapTarget] turned into everything the launch needs.
 *
 * The shared launch arguments live in [requestArgs] (`program`, `cwd`, `args`, `env`, …);
 * per-adapter arguments live in [adapterRequestArgs], keyed by request dialect.
 */
data class DapResolvedTarget(
    val selection: DapTargetSelection,
    /** The execution platform. */
    val platform: DapExecutionPlatform,
    /** The language ids this target participates in. */
    val languageIds: Set<String>,
    val preferredAdapterId: String? = null,
    /** What to run/attach to; null for targets with no concrete artifact. */
    val artifact: DapArtifact? = null,
    val sourceRemaps: DapPathRemap = DapPathRemap(),
    val diagnostics: List<DapDiagnostic> = emptyList(),
    /** The shared launch arguments. Well-known keys: [KEY_PROGRAM], [KEY_CWD], [KEY_ARGS], [KEY_ENV]. */
    val requestArgs: Map<String, Any?> = emptyMap(),
    /** Per-adapter arguments keyed by request dialect (see [DapAdapterDescriptor.requestDialect]). */
    val adapterRequestArgs: Map<String, Map<String, Any?>> = emptyMap(),
) {
    /** The shared arguments overlaid with the arguments for this adapter's dialect. */
    fun requestArgsFor(descriptor: DapAdapterDescriptor): Map<String, Any?> =
        requestArgsFor(descriptor.requestDialect)

    /** The shared arguments overlaid with the arguments for [dialect]; the overlay wins on conflicts. */
    fun requestArgsFor(dialect: String): Map<String, Any?> =
        requestArgs + (adapterRequestArgs[dialect].orEmpty())

    /**
     * Null when the key is absent or holds a non-String; reads only the shared args, not any
     * dialect overlay.
     */
    fun getProgram(): String? = requestArgs[KEY_PROGRAM] as? String
    fun getCwd(): String? = requestArgs[KEY_CWD] as? String

    /**
     * Null elements are dropped and the rest stringified, e.g. [1, null, "a"] gives ["1", "a"]; a
     * non-list value gives null.
     */
    fun getArgs(): List<String>? = (requestArgs[KEY_ARGS] as? List<*>)?.mapNotNull { it?.toString() }

    /**
     * Entries with a null key or value are dropped and both sides stringified, e.g. {"A": 1} gives
     * {"A": "1"}.
     */
    fun getEnv(): Map<String, String>? =
        (requestArgs[KEY_ENV] as? Map<*, *>)?.entries
            ?.filter { (k, v) -> k != null && v != null }
            ?.associate { (k, v) -> k.toString() to v.toString() }

    /** Program as a host path; falls back to the artifact's [DapArtifact.localPath], then its
     *  [DapArtifact.symbolFile], when the `program` key is absent. */
    fun getProgramPath(): Path? =
        (requestArgs[KEY_PROGRAM] as? String)?.let { Path.of(it) }
            ?: artifact?.localPath
            ?: artifact?.symbolFile

    /**
     * Only ERROR severity counts; warnings alone leave this false.
     */
    val hasErrors: Boolean
        get() = diagnostics.any { it.severity == DapDiagnostic.Severity.ERROR }

    companion object {
        const val KEY_PROGRAM = "program"
        const val KEY_CWD = "cwd"
        const val KEY_ARGS = "args"
        const val KEY_ENV = "env"
    }
}
