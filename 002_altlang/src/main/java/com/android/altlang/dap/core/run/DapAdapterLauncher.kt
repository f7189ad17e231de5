package com.android.altlang.dap.core.run

import com.android.altlang.dap.core.adapter.AdapterUnavailableException
import com.android.altlang.dap.core.adapter.DapAdapterDescriptor
import com.android.altlang.dap.core.adapter.DapProtocolExtension
import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.client.DapSessionConnection
import com.android.altlang.dap.core.client.DapTransport
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Spawns out-of-process debug adapters and connects DAP clients to them.
 */
public object DapAdapterLauncher {

    /**
     * Spawn the adapter described by [descriptor] and return the handler wrapping its process.
     *
     * @throws AdapterUnavailableException if the binary is missing or the process cannot start.
     */
    @Throws(AdapterUnavailableException::class)
    public fun spawn(
        descriptor: DapAdapterDescriptor,
        workingDir: String? = null,
        env: Map<String, String> = emptyMap(),
    ): DapServerProcessHandler {
        val binary = descriptor.provision()
        // Checked before spawning so a missing artifact fails with a message naming its path.
        if (!Files.exists(binary)) {
            throw AdapterUnavailableException("${descriptor.displayName} artifact at $binary does not exist.")
        }
        // Only artifacts declared executable must pass this check; other artifacts need only
        // exist.
        if (descriptor.provisionsExecutableBinary) {
            if (!Files.isExecutable(binary)) {
                throw AdapterUnavailableException("${descriptor.displayName} binary at $binary is not executable.")
            }
        }

        val spec = descriptor.spawnSpec(binary)
        val process = try {
            val pb = ProcessBuilder(spec.command)
            if (!workingDir.isNullOrBlank()) {
                pb.directory(File(workingDir))
            }
            // Caller env is applied after the spec env, so a key present in both takes the
            // caller's value.
            pb.environment().putAll(spec.env)
            pb.environment().putAll(env)
            pb.redirectErrorStream(false)
            pb.start()
        } catch (e: Throwable) {
            // Close the transport we never attached.
            runCatching { spec.transport.close() }
            throw AdapterUnavailableException("Failed to start ${descriptor.id}: ${e.message}", e)
        }

        return DapServerProcessHandler(process, spec.transport, descriptor.id)
    }

    /**
     * A live debug session: the adapter process handler plus its already-connected protocol client.
     */
    public data class Session(
        val processHandler: DapServerProcessHandler,
        val client: DapSessionConnection,
    )

    /**
     * Connects a [DapClient] to an already-running adapter [handler].
     *
     * On any connect failure the client is disposed and the [handler] process destroyed, so a
     * partial session leaks neither the adapter nor the connection.
     */
    public suspend fun connect(
        handler: DapAdapterProcessHandler,
        protocolExtensionsFactory: () -> List<DapProtocolExtension>,
    ): DapSessionConnection =
        connectInternal(handler.transportBlueprint, handler.underlyingProcess(), protocolExtensionsFactory) {
            handler.destroyProcess()
        }

    /**
     * Spawns the adapter for [descriptor] on [Dispatchers.IO] and pairs it through [connect].
     */
    @Throws(AdapterUnavailableException::class)
    public suspend fun launch(
        descriptor: DapAdapterDescriptor,
        workingDir: String? = null,
        env: Map<String, String> = emptyMap(),
    ): Session {
        // File checks and process start block, so they run off the caller's dispatcher.
        val handler = withContext(Dispatchers.IO) {
            spawn(descriptor, workingDir, env)
        }
        // [connect] destroys the handler's process on failure.
        val client = connect(handler, descriptor::protocolExtensions)
        return Session(processHandler = handler, client = client)
    }

    /**
     * Builds and connects a [DapClient] over [blueprint], whose underlying adapter process is
     * [process] (nullable for process-less transports). A failure closes the transport and the
     * blueprint. Returns the connected [DapSessionConnection].
     */
    public suspend fun connect(
        blueprint: DapTransportBlueprint,
        process: Process?,
        protocolExtensionsFactory: () -> List<DapProtocolExtension>,
    ): DapSessionConnection =
        connectInternal(blueprint, process, protocolExtensionsFactory) {}

    /** Transport-only convenience; equivalent to a null process. */
    public suspend fun connect(
        blueprint: DapTransportBlueprint,
        protocolExtensionsFactory: () -> List<DapProtocolExtension>,
    ): DapSessionConnection = connect(blueprint, process = null, protocolExtensionsFactory)

    private suspend fun connectInternal(
        blueprint: DapTransportBlueprint,
        process: Process?,
        protocolExtensionsFactory: () -> List<DapProtocolExtension>,
        onFailure: () -> Unit,
    ): DapSessionConnection {
        // Declared outside the try so the catch can close it. It is still null if connectTransport
        // itself threw.
        var transport: DapTransport? = null
        try {
            // Materialize the runtime transport from the blueprint right before [DapClient] attaches.
            transport = blueprint.connectTransport(process)
                ?: throw IOException("The adapter's transport $blueprint gave no connection")
            return openConnection(transport, protocolExtensionsFactory)
        } catch (e: Throwable) {
            // Cleanup runs even on coroutine cancellation so the adapter process/socket is not leaked.
            runCatching { transport?.close() }
            runCatching { blueprint.close() }
            runCatching { onFailure() }
            // Rethrowing the original Throwable keeps cancellation propagating to the caller
            // instead of turning it into a normal failure.
            throw e
        }
    }

    private fun openConnection(
        transport: DapTransport,
        protocolExtensionsFactory: () -> List<DapProtocolExtension>,
    ): DapSessionConnection {
        val client = DapClient(transport, protocolExtensionsFactory)
        try {
            // If connect throws, the client is disposed here, and the caller's catch then also
            // closes the transport and blueprint.
            client.connect()
        } catch (e: Throwable) {
            runCatching { client.dispose() }
            throw e
        }
        return DapSessionConnection(client)
    }

}
