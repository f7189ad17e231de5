package com.android.altlang.dap.core.run

import com.intellij.execution.process.ProcessOutputTypes
import kotlin.concurrent.thread

/**
 * Timeout, in milliseconds, for draining stderr.
 */
private const val STDERR_DRAIN_TIMEOUT_MS = 250L

/**
 * Upper bound on the stderr lines kept.
 */
private const val MAX_STDERR_TAIL_LINES = 20

/**
 * [DapAdapterProcessHandler] of a spawned adapter [process].
 *
 * Its output is pumped from the start, so the [transportBlueprint] sees the lines it may wait for
 * (an announced port) before anyone calls [startNotify]; stdout is left alone when the blueprint
 * speaks DAP over it. Each line becomes process text, and the last stderr lines are kept for error
 * reports. When the process exits, stderr is drained briefly, the blueprint is closed and the exit
 * code is reported.
 */
class DapServerProcessHandler(
    private val process: Process,
    override val transportBlueprint: DapTransportBlueprint,
    override val adapterId: String,
) : DapAdapterProcessHandler() {

    private val stderrTail = ArrayDeque<String>()

    private val router = DapServerOutputRouter(transportBlueprint) { line, outputType ->
        if (outputType == ProcessOutputTypes.STDERR) {
            synchronized(stderrTail) {
                if (stderrTail.size == MAX_STDERR_TAIL_LINES) stderrTail.removeFirst()
                stderrTail.addLast(line)
            }
        }
        notifyTextAvailable(line + "\n", outputType)
    }

    init {
        val stderrPump = thread(isDaemon = true, name = "$adapterId stderr") {
            router.pumpStream(process.errorStream, adapterId, ProcessOutputTypes.STDERR)
        }
        if (!transportBlueprint.ownsStdoutChannel) {
            thread(isDaemon = true, name = "$adapterId stdout") {
                router.pumpStream(process.inputStream, adapterId, ProcessOutputTypes.STDOUT)
            }
        }
        thread(isDaemon = true, name = "$adapterId exit") {
            val exitCode = process.waitFor()
            // The last stderr lines often say why the adapter ended; they are kept before the end is reported.
            stderrPump.join(STDERR_DRAIN_TIMEOUT_MS)
            runCatching { transportBlueprint.close() }
            notifyProcessTerminated(exitCode)
        }
    }

    override fun underlyingProcess(): Process = process

    override fun recentStderrLines(): List<String> = synchronized(stderrTail) { stderrTail.toList() }

    /** Asks the process to end; its exit is reported when it has ended. */
    override fun endAdapter() {
        process.destroy()
    }

    override fun killAdapter() {
        process.destroyForcibly()
    }
}
