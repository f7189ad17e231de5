package com.android.altlang.dap.core.run

import com.intellij.execution.KillableProcess
import com.intellij.execution.process.ProcessHandler
import java.io.OutputStream

/**
 * [ProcessHandler] for a DAP adapter. Stopping is delegated to a [DapAdapterTeardown] participant when one is set;
 * otherwise the adapter is ended directly via [endAdapter].
 */
abstract class DapAdapterProcessHandler: ProcessHandler(), KillableProcess {

    // Settable after construction; @Volatile so a participant set on one thread is seen by the thread that stops it.
    @Volatile var teardown: DapAdapterTeardown? = null

    /** Blueprint of the adapter transport. */
    internal abstract val transportBlueprint: DapTransportBlueprint

    /** Adapter id, if known; null by default. */
    open val adapterId: String? get() = null

    /** Live adapter process, if any; null by default. */
    internal open fun underlyingProcess(): Process? = null

    /** Recent adapter stderr lines; empty by default. */
    open fun recentStderrLines(): List<String> = emptyList()

    /** The adapter's stdin; null by default. */
    override fun getProcessInput(): OutputStream? = null

    /**
     * Final so every stop and detach passes through the participant.
     */
    final override fun destroyProcessImpl() = endThrough(DapAdapterTeardown.Mode.DESTROY)

    final override fun detachProcessImpl() = endThrough(DapAdapterTeardown.Mode.DETACH)

    /**
     * With no participant, stopping destroys rather than detaches.
     */
    final override fun detachIsDefault(): Boolean = teardown?.detachIsDefault ?: false

    /**
     * Hand the stop to the [teardown] participant, which runs [endAdapter] once it is done; with no participant,
     * [endAdapter] runs inline.
     */
    private fun endThrough(mode: DapAdapterTeardown.Mode) {
        // tearDown returns Unit, so the elvis branch runs only when no participant is set; with
        // one, endAdapter runs only if the participant calls onComplete.
        teardown?.tearDown(mode) { endAdapter() } ?: endAdapter()
    }

    final override fun canKillProcess(): Boolean = true

    /**
     * Killing skips the teardown participant and goes straight to killAdapter.
     */
    final override fun killProcess() = killAdapter()

    /** Tear the adapter process down. */
    protected abstract fun endAdapter()

    /**
     * Forcibly kill the adapter process. The default delegates to [endAdapter]; subclasses may override it with a
     * harder kill.
     */
    protected open fun killAdapter() = endAdapter()
}
