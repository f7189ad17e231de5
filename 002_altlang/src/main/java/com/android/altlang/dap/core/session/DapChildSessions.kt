/*
 * Opens a child debug session as a new client on a sibling connection of the parent's transport,
 * then connects it and runs the session handshake. The handshake sends attach or launch according
 * to the reverse request's type. The live child is returned, and any failure along the way
 * disposes the child and rethrows.
 */
package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.client.DapClient
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.eclipse.lsp4j.debug.StartDebuggingRequestArguments
import org.eclipse.lsp4j.debug.StartDebuggingRequestArgumentsType

/**
 * Opens and initializes DAP child sessions requested through `startDebugging` reverse requests on
 * an already connected parent client.
 */
object DapChildSessions {
    private val log = Logger.getInstance(DapChildSessions::class.java)

    suspend fun open(
        parent: DapClient,
        args: StartDebuggingRequestArguments,
        initializeArgs: InitializeRequestArguments,
        onConnected: suspend (DapClient) -> Unit = {},
        beforeConfigurationDone: suspend (DapClient) -> Unit = {},
    ): DapClient {
        // Checked first, so an unsupported transport fails before any sibling connection is
        // opened.
        if (!parent.transport.supportsChildSessions) {
            throw UnsupportedOperationException(
                "startDebugging child sessions require a TCP adapter connection (stdio/pipe has no endpoint)"
            )
        }
        log.info("startDebugging: opening child session (request=${args.request})")
        // The sibling connect runs on the IO dispatcher, so the caller's dispatcher is not held
        // while it connects.
        val siblingTransport = withContext(Dispatchers.IO) { parent.transport.connectSibling() }
        val child = DapClient(siblingTransport, parent.protocolExtensionsFactory)
        return try {
            child.connect()
            onConnected(child)
            // A null or non-Map configuration throws here, after connect, so the catch below still
            // disposes the child.
            @Suppress("UNCHECKED_CAST")
            val configuration = args.configuration as? Map<String, Any?>
                ?: throw IllegalArgumentException("startDebugging configuration must be a non-null Map")
            DapSessionHandshake.run(
                client = child,
                initializeArgs = initializeArgs,
                sendLaunchOrAttach = {
                    when (args.request) {
                        StartDebuggingRequestArgumentsType.ATTACH -> child.attach(configuration)
                        // Only ATTACH and LAUNCH are accepted; any other request type throws
                        // inside the handshake.
                        StartDebuggingRequestArgumentsType.LAUNCH -> child.launch(configuration)
                        else -> throw IllegalArgumentException("Unsupported startDebugging request type: ${args.request}")
                    }
                },
                beforeConfigurationDone = { _ -> beforeConfigurationDone(child) },
            )
            log.info("startDebugging: child session is live")
            child
        } catch (t: Throwable) {
            // Catching Throwable includes cancellation, and a dispose failure is dropped so the
            // original error is the one rethrown.
            runCatching { child.dispose() }
            throw t
        }
    }
}
