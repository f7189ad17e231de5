package com.android.altlang.dap.core.run

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import java.io.InputStream

/**
 * Reads adapter output streams line by line, offers each line to the
 * [DapTransportBlueprint] and passes it on together with its output type.
 *
 * [pumpStream] blocks until the stream is exhausted or fails.
 */
class DapServerOutputRouter(
    private val transportBlueprint: DapTransportBlueprint,
    private val onLineAvailable: (text: String, outputType: Key<*>) -> Unit,
) {
    private val log = Logger.getInstance(DapServerOutputRouter::class.java)

    fun pumpStream(stream: InputStream, prefix: String?, outputType: Key<*>) {
        try {
            stream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines.forEach { line ->
                    if (prefix != null) {
                        // Lines are echoed to the debug log only when a prefix is given.
                        log.debug("[$prefix] $line")
                    }
                    // A failing blueprint is only logged, so the line still reaches
                    // onLineAvailable.
                    runCatching { transportBlueprint.offerOutputLine(line) }.onFailure {
                        log.warn("Failed to offer output line to blueprint: ${it.message}", it)
                    }
                    onLineAvailable(line, outputType)
                }
            }
        } catch (t: Throwable) {
            // The stream closing or failing ends the pump normally, so it is logged only at debug
            // level; useLines closes the reader.
            log.debug("Adapter ${prefix ?: outputType.toString().lowercase()} pump ended", t)
        }
    }
}
