/*
 * Runs the lldb-builtin adapter through DapAdapterLauncher: spawn fails with
 * AdapterUnavailableException until BundledLldb installs lldb-dap, then provision returns the
 * installed path and launch connects at the port the adapter announces. A separately started
 * lldb-dap-19 is reached with connect. Both paths answer initialize, checked through selected
 * capabilities.
 */
package com.android.altlang.dap.core.run

import com.android.altlang.dap.adapterkit.transport.connect
import com.android.altlang.dap.core.adapter.AdapterUnavailableException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Spawning the bundled adapter and dialling a running one, with Debian's lldb-dap behind both. */
class DapAdapterLauncherTest {
  @TempDir
  lateinit var temp: Path

  /**
   * adapterID matches the registry id the descriptor is looked up by.
   */
  private val initialize = InitializeRequestArguments().apply { adapterID = "lldb-builtin"; clientID = "test" }

  @Test
  fun `the bundled adapter is provisioned, spawned and connected at the port it announces, and a missing one is reported`() = runBlocking {
    val bundle = BundledLldb(temp)
    val descriptor = DapRegistry.instance.adapterDescriptor("lldb-builtin")
    // Before installAdapter the bundle has no lldb-dap, so spawning is refused.
    val missing = assertThrows<AdapterUnavailableException> { DapAdapterLauncher.spawn(descriptor) }
    assertTrue(missing.message!!.endsWith("LLDB is not installed"))

    val adapter = bundle.installAdapter()
    assertEquals(adapter, descriptor.provision())
    val session = DapAdapterLauncher.launch(descriptor)
    assertEquals("lldb-builtin", session.processHandler.adapterId)
    val capabilities = session.client.wireClient().initialize(initialize)
    assertTrue(capabilities.supportsConfigurationDoneRequest)

    session.client.dispose()
    // Disposing the client closes the connection, after which the adapter process must exit within
    // ten seconds.
    assertTrue(session.processHandler.waitFor(10_000), "the adapter ends with its connection")
  }

  @Test
  fun `a running adapter is dialled at host and port`() = runBlocking {
    // A free port, picked and released so lldb-dap can bind it.
    val port = ServerSocket(0).use { it.localPort }
    val adapter = ProcessBuilder("lldb-dap-19", "--port", "$port").start()
    try {
      val connection = DapAdapterLauncher.connect(InetSocketAddress("127.0.0.1", port))
      val capabilities = connection.wireClient().initialize(initialize)
      assertTrue(capabilities.exceptionBreakpointFilters!!.any { it.filter == "cpp_throw" })
      connection.dispose()
    } finally {
      // The process is destroyed even when connecting or initialize fails.
      adapter.destroy()
    }
  }
}
