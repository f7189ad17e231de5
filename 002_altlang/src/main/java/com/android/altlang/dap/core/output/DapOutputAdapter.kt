/*
 * Batches debug adapter output events and prints them to an IntelliJ console. accept maps each
 * event's category to a console content type, buffers the text and starts one delayed flush job
 * per batch. flush snapshots the buffer under its lock, then merges neighbouring chunks of the
 * same type and prints them on the EDT after ANSI decoding. dispose drops pending text and cancels
 * the job.
 */
package com.android.altlang.dap.core.output

import com.intellij.execution.process.AnsiEscapeDecoder
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.EDT
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.debug.OutputEventArguments

class DapOutputAdapter(
    private val console: ConsoleView,
    private val scope: CoroutineScope,
    private val skipCategories: Set<String> = emptySet(),
    private val flushDelay: Duration = 50.milliseconds,
) {
    /**
     * Its monitor also guards flushJob. accept fills it and flush drains it.
     */
    private val buffer = mutableListOf<Pair<String, ConsoleViewContentType>>()
    /**
     * Non-null while a flush is pending, so each batch gets one job. flush clears it before
     * draining, so text that arrives later schedules a new job.
     */
    private var flushJob: Job? = null
    @Volatile internal var isDisposed = false
        private set
    private val ansi = AnsiEscapeDecoder()

    fun accept(event: OutputEventArguments) {
        if (isDisposed) return
        val text = event.output ?: return
        // Missing or unknown categories become "console". For example, "custom" prints as system
        // output and is dropped by RUN_MODE_SKIP.
        val category = event.category?.takeIf {
            it == "stderr" || it == "stdout" || it == "important" || it == "telemetry"
        } ?: "console"
        if (category in skipCategories) return
        val type = contentTypeFor(category)
        synchronized(buffer) {
            buffer.add(text to type)
            if (flushJob == null) {
                flushJob = scope.launch {
                    try {
                        delay(flushDelay)
                        flush()
                    } catch (e: CancellationException) {
                        withContext(NonCancellable) { flush() }
                        throw e
                    }
                }
            }
        }
    }

    fun dispose() {
        isDisposed = true
        synchronized(buffer) {
            buffer.clear()
            flushJob?.cancel()
            flushJob = null
        }
    }

    private suspend fun flush() {
        val snapshot: List<Pair<String, ConsoleViewContentType>>
        synchronized(buffer) {
            flushJob = null
            // This return leaves flush itself, not just the synchronized block.
            if (buffer.isEmpty()) return
            snapshot = buffer.toList()
            buffer.clear()
        }
        if (snapshot.isEmpty()) return
        withContext(Dispatchers.EDT) {
            // Checked again here because dispose may run after the snapshot is taken.
            if (isDisposed) return@withContext
            var currentType = snapshot[0].second
            val currentText = StringBuilder(snapshot[0].first)
            // Chunks stdout "a", stdout "b", stderr "c" become two prints: "ab", then "c".
            for (i in 1 until snapshot.size) {
                val (text, type) = snapshot[i]
                if (type == currentType) {
                    currentText.append(text)
                } else {
                    printDecoded(currentText.toString(), currentType)
                    currentType = type
                    currentText.setLength(0)
                    currentText.append(text)
                }
            }
            if (currentText.isNotEmpty()) {
                printDecoded(currentText.toString(), currentType)
            }
        }
    }

    private fun printDecoded(text: String, type: ConsoleViewContentType) {
        val streamKey = streamKeyFor(type)
        ansi.escapeText(text, streamKey) { decodedText, decodedKey ->
            val contentType = if (decodedKey === streamKey) {
                type
            } else {
                ConsoleViewContentType.getConsoleViewType(decodedKey)
            }
            console.print(decodedText, contentType)
        }
    }

    /**
     * LOG_INFO_OUTPUT and SYSTEM_OUTPUT both decode against the system stream key.
     */
    private fun streamKeyFor(type: ConsoleViewContentType) = when (type) {
        ConsoleViewContentType.ERROR_OUTPUT -> ProcessOutputTypes.STDERR
        ConsoleViewContentType.NORMAL_OUTPUT -> ProcessOutputTypes.STDOUT
        else -> ProcessOutputTypes.SYSTEM
    }

    private fun contentTypeFor(category: String): ConsoleViewContentType = when (category) {
        "stderr" -> ConsoleViewContentType.ERROR_OUTPUT
        "stdout" -> ConsoleViewContentType.NORMAL_OUTPUT
        "telemetry" -> ConsoleViewContentType.LOG_INFO_OUTPUT
        else -> ConsoleViewContentType.SYSTEM_OUTPUT
    }

    companion object {
        /** Output categories skipped in run mode. */
        val RUN_MODE_SKIP: Set<String> = setOf("console", "telemetry")
    }
}
