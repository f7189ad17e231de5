package com.android.altlang.dap.adapterkit.transport

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/**
 * Configuration for [TcpConnector]'s connect behavior. All timeouts, polling intervals, and probe
 * configuration live here.
 */
public data class TcpConnectorConfig(
    /** Maximum time to wait for the adapter to become reachable. */
    val readyTimeout: Duration = 15.seconds,

    /** Interval between connection-probe attempts. */
    val pollInterval: Duration = 100.milliseconds,

    /** Whether to check that a connection stays up when a proxy may accept it on the adapter's behalf. */
    val stabilizeAcrossProxy: Boolean = false,

    /** How long to wait for a proxy to drop the connection before declaring stability. */
    val proxyProbe: Duration = 1.seconds,

    /** Whether the proxy probe is treated more leniently. */
    val relaxedProxyProbe: Boolean = false,

    /** Per-attempt connect timeout. */
    val connectTimeout: Duration = 2.seconds,

    /** Optional [java.net.Socket.setSoTimeout] value for the connected socket. */
    val soTimeout: Duration? = null,
)
