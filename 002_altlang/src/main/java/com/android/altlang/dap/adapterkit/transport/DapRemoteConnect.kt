package com.android.altlang.dap.adapterkit.transport

import com.android.altlang.dap.core.client.DapSessionConnection
import com.android.altlang.dap.core.run.DapAdapterLauncher
import java.net.InetSocketAddress
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Starts the adapter and connects with a default post-startup TCP transport.
 */
suspend fun DapAdapterLauncher.connect(
  address: InetSocketAddress,
  readyTimeout: Duration = 15.toDuration(DurationUnit.SECONDS),
): DapSessionConnection =
  connect(
    blueprint = TcpAfterStartupBlueprint(
      address = address,
      config = TcpConnectorConfig(readyTimeout = readyTimeout),
    ),
    protocolExtensionsFactory = { emptyList() },
  )
