package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.client.DapCapabilities
import com.android.altlang.dap.core.client.DapClient
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import java.util.concurrent.CompletableFuture

/**
 * Drives the DAP handshake on an already-connected [DapClient]:
 * 1. send `initialize`
 * 2. let caller observe/merge capabilities
 * 3. send `launch`/`attach`
 * 4. wait for the adapter's `initialized` event
 * 5. optionally allow callers to queue source breakpoints/hooks
 * 6. send `configurationDone` only when the adapter advertises support
 *
 * The launch/attach response is awaited only after `configurationDone`, unless it is an error that
 * comes before `initialized`.
 */
object DapSessionHandshake {

  private val log = Logger.getInstance(DapSessionHandshake::class.java)

  /**
   * Runs the handshake on [client]. The launch/attach request is built lazily through
   * [sendLaunchOrAttach], and the hooks let callers add target-specific setup.
   */
  suspend fun run(
    client: DapClient,
    initializeArgs: InitializeRequestArguments,
    sendLaunchOrAttach: () -> CompletableFuture<Void>,
    afterInitialize: suspend (DapCapabilities) -> Unit = {},
    beforeConfigurationDone: suspend (DapCapabilities) -> Unit = {},
  ): DapCapabilities {
    log.info("Sending initialize request")
    val capabilities = client.initialize(initializeArgs)
    // Runs before launch/attach is dispatched, so the hook can act on capabilities before the
    // target starts.
    afterInitialize(capabilities)

    log.info("Dispatching launch/attach request")
    // The launch/attach future is kept but not awaited here, because an adapter may hold its reply
    // until configurationDone; awaiting now could block forever.
    val launchAck = sendLaunchOrAttach()
    log.info("Awaiting initialized event from adapter")
    coroutineScope {
      // An adapter that rejects launch/attach may never send `initialized`: the rejection ends the
      // wait. `handle` gives a copy, so nothing here can cancel the launch/attach future itself.
      val rejection = launch { launchAck.handle { _, error -> error }.await()?.let { throw it } }
      client.awaitInitialized()
      rejection.cancel()
    }

    log.info("Invoking beforeConfigurationDone hook")
    beforeConfigurationDone(capabilities)
    // Adapters that do not advertise support never receive configurationDone.
    if (capabilities.supportsConfigurationDoneRequest) {
      log.info("Sending configurationDone request")
      client.configurationDone()
    }

    log.info("Awaiting launch/attach acknowledgment")
    // A launch/attach that fails after `initialized` surfaces here, after configurationDone.
    launchAck.await()

    return capabilities
  }
}
