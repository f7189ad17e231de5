/*
 * Evaluates text typed into a language console as a debug-adapter REPL expression and prints the
 * result back into that console. install creates the instance and registers it as the console's
 * execute action, which is enabled only while the console editor holds focus. Each submitted line
 * reaches execute, which evaluates it in a coroutine on the given scope against the current client
 * and frame, then switches to the EDT to print. Output passes through an ANSI decoder, and
 * failures print as user messages in error style.
 */
package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.client.DapErrors
import com.intellij.execution.console.ConsoleExecuteAction
import com.intellij.execution.console.LanguageConsoleBuilder
import com.intellij.execution.console.LanguageConsoleView
import com.intellij.execution.process.AnsiEscapeDecoder
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Condition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class DapConsoleRepl(
    private val console: LanguageConsoleView,
    private val scope: CoroutineScope,
    private val client: () -> DapClient?,
    private val frameId: () -> Int,
) {
    private val log = Logger.getInstance(DapConsoleRepl::class.java)
    private val ansi = AnsiEscapeDecoder()
    /**
     * Client and frame id are read when the coroutine runs, not when the line is submitted, so
     * evaluation uses the session state at that moment.
     */
    fun execute(command: String) {
        val expression = command.trim()
        // Blank or whitespace-only input is dropped with no request and no output.
        if (expression.isEmpty()) return
        scope.launch {
            try {
                val result = DapDebugProcess.evaluateRepl(client(), expression, frameId())
                // Adds a trailing newline so the next output starts on its own line: "42" becomes
                // "42\n", while "" and "a\n" are printed unchanged.
                val text = if (result.isEmpty() || result.endsWith("\n")) result else "$result\n"
                withContext(Dispatchers.EDT) {
                    print(text, ConsoleViewContentType.NORMAL_OUTPUT)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope stops the coroutine instead of being
                // printed as an evaluation error.
                throw e
            } catch (e: Throwable) {
                log.debug("repl evaluate('$expression') failed", e)
                withContext(Dispatchers.EDT) {
                    print(DapErrors.toUserMessage(e) + "\n", ConsoleViewContentType.ERROR_OUTPUT)
                }
            }
        }
    }

    // Decodes ANSI color escapes (ESC[..m) so coloured spans are printed with their own content type
    // instead of showing the escape syntax as literal text.
    private fun print(text: String, type: ConsoleViewContentType) {
        val processType = if (type == ConsoleViewContentType.ERROR_OUTPUT) ProcessOutputTypes.STDERR else ProcessOutputTypes.STDOUT
        ansi.escapeText(text, processType) { segment, segType ->
            val segContentType =
                if (segType == processType) type else ConsoleViewContentType.getConsoleViewType(segType)
            console.print(segment, segContentType)
        }
    }

    companion object {
        private const val HISTORY_ID = "DAP Debug Console"
        private val enabledWhenFocused = Condition<LanguageConsoleView> { it.consoleEditor.contentComponent.isFocusOwner }

        fun install(
            console: LanguageConsoleView,
            scope: CoroutineScope,
            client: () -> DapClient?,
            frameId: () -> Int,
        ): ConsoleExecuteAction {
            val repl = DapConsoleRepl(console, scope, client, frameId)
            return LanguageConsoleBuilder.registerExecuteAction(
                console,
                { repl.execute(it) },
                HISTORY_ID,
                HISTORY_ID,
                enabledWhenFocused,
            ) as ConsoleExecuteAction
        }
    }
}
