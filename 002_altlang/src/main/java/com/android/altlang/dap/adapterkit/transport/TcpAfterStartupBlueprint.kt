package com.android.altlang.dap.adapterkit.transport

import com.android.altlang.dap.core.client.DapTransport
import com.android.altlang.dap.core.run.DapTransportBlueprint
import java.net.InetSocketAddress

/**
 * A [DapTransportBlueprint] that connects over TCP to [address] after the adapter process has
 * started, using [TcpConnector] with the given [config].
 */
public class TcpAfterStartupBlueprint(
    /** Address the adapter listens on. */
    public val address: InetSocketAddress,

    /** Timeouts and probe settings passed to [TcpConnector]. */
    public val config: TcpConnectorConfig = TcpConnectorConfig(),
) : DapTransportBlueprint {

    /**
     * Connects to [address] with [config]. [process] may be null. The connector is also given a
     * factory that reconnects without a process and hands itself on for further reconnects.
     */
    override suspend fun connectTransport(process: Process?): DapTransport {
        // lateinit lets the lambda below capture itself and pass itself on as its own reconnect
        // provider. It is assigned before the connect call below can run it.
        lateinit var factory: suspend () -> DapTransport.Tcp
        factory = {
            // Reconnect path: no process to watch, same factory for later reconnects.
            TcpConnector.connect(address, config, process = null, connectSiblingFactory = factory)
        }
        // Only this first connect watches the adapter process. Reconnects pass null.
        return TcpConnector.connect(
            address = address,
            config = config,
            process = process,
            connectSiblingFactory = factory,
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TcpAfterStartupBlueprint) return false
        return address == other.address && config == other.config
    }

    /**
     * Uses the same two fields as equals, so equal blueprints hash alike.
     */
    override fun hashCode(): Int = 31 * address.hashCode() + config.hashCode()

    override fun toString(): String = "TcpAfterStartupBlueprint(address=$address, config=$config)"
}
