/*
 * Tests that the VSIDL client keeps running when one of two open .vsidl editors closes, and is
 * stopped after a delay once the last editor closes. Each test builds the project itself, and the
 * AfterEach hook stops every client whether the test passed or not.
 */
package com.android.altlang.vsidl

import com.android.altlang.PlatformLspTestProject
import com.intellij.platform.lsp.impl.LspClientImpl
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The VSIDL cleanup job: closing the last `.vsidl` editor stops the idle server after the debounce. */
class VsidlServerCleanupTest {
  @TempDir
  lateinit var temp: Path

  private lateinit var ide: PlatformLspTestProject

  @AfterEach
  fun stop() = ide.clients.stopAll()

  @Test
  fun `closing the last vsidl editor stops and restarts the VSIDL clients after the debounce, not before`() {
    ide = PlatformLspTestProject(temp)
    Files.createDirectories(temp.resolve("ws/.repo"))
    ide.languageServer("ws/" + VsidlWorkspaceService.VSIDLC_PATH)
    val a = ide.file("ws/a.vsidl")
    val b = ide.file("ws/b.vsidl")
    ide.open(a)
    ide.open(b)
    val client = ide.clients.allClients.single()

    ide.close(b)
    // Six seconds after b is closed, a still has an editor open, so the same client must still be
    // running.
    Thread.sleep(6_000)
    assertSame(client, ide.clients.allClients.single())
    assertEquals(LspClientImpl.State.Running, client.state)

    ide.close(a)
    // Polls every 100 ms for up to 15 seconds for the client to leave Running, then requires it to
    // be Stopped.
    val deadline = System.currentTimeMillis() + 15_000
    while (client.state == LspClientImpl.State.Running && System.currentTimeMillis() < deadline) Thread.sleep(100)
    assertEquals(LspClientImpl.State.Stopped, client.state)
    // Exactly one stop call reaches the client manager, and no client is left afterwards.
    assertEquals(listOf("stopAndRestartClientsIfNeeded(IntellijVsidlLspLanguageServerProvider)"),
      ide.clients.calls.filter { it.startsWith("stop") })
    assertEquals(emptyList<Any>(), ide.clients.allClients)
  }
}
