/*
 * Tests the VSIDL workspace service of the platform-LSP front end. It covers how the service
 * caches a VsidlSnapshot of a checkout root and its vsidlc path, when it warns, when a client
 * starts and which files that client serves. Each test gets a fresh PlatformLspTestProject, and
 * every client is stopped afterwards. The service is looked up from the project on each use, and
 * warnings are the shown notifications in the VSIDL group.
 */
package com.android.altlang.vsidl

import com.android.altlang.PlatformLspTestProject
import com.intellij.execution.ExecutionException
import com.intellij.notification.NotificationsManager
import com.intellij.platform.lsp.impl.LspClientImpl
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The VSIDL job of the platform-LSP front end, run through its plugin.xml registrations. */
class VsidlWorkspaceServiceTest {
  @TempDir
  lateinit var temp: Path

  private lateinit var ide: PlatformLspTestProject
  private val service get() = VsidlWorkspaceService.getInstance(ide.project)

  @BeforeEach
  fun load() {
    ide = PlatformLspTestProject(temp)
  }

  @AfterEach
  fun stop() = ide.clients.stopAll()

  private fun warnings() = NotificationsManager.getNotificationsManager().shown.filter { it.groupId == "VSIDL" }

  @Test
  fun `a vsidl file warns once per root until vsidlc exists, then vsidlc --lsp serves the root's vsidl and proto files`() {
    // Creating ws/.repo marks ws as a checkout root, and root is ws, the parent of .repo.
    val root = Files.createDirectories(temp.resolve("ws/.repo")).parent
    val a = ide.file("ws/iface/a.vsidl", "interface A {}\n")
    val b = ide.file("ws/iface/b.vsidl", "interface B {}\n")
    ide.open(a)
    ide.open(b)
    // Before vsidlc exists, the snapshot has a null compiler path, and the two opens give one
    // warning and no client.
    assertEquals(VsidlSnapshot(root, null), service.cachedSnapshotForFile(a))
    assertEquals(listOf(VsidlWorkspaceService.missingVsidlcMessage()), warnings().map { it.content })
    assertEquals(emptyList<Any>(), ide.clients.allClients)

    val vsidlc = ide.languageServer("ws/" + VsidlWorkspaceService.VSIDLC_PATH)
    // Reopening b after vsidlc appears refreshes the snapshot. The warning expires, and the one
    // client started serves both a and b, though a was opened before.
    ide.open(b)
    assertTrue(warnings().single().isExpired)
    assertEquals(VsidlSnapshot(root, vsidlc), service.cachedSnapshotForFile(a))
    val client = ide.clients.allClients.single()
    assertEquals(LspClientImpl.State.Running, client.state, client.error?.toString())
    assertEquals(listOf(vsidlc.toString(), "--lsp"), client.commandLine!!.commandLineList)
    assertEquals(mapOf("ANDROID_BUILD_TOP" to root.toString()), client.commandLine!!.environment)
    assertEquals(setOf(a, b), client.openedFiles)
    // .proto files under the root are served too; other extensions and files outside the root are
    // not.
    assertTrue(client.descriptor.isSupportedFile(ide.file("ws/iface/c.proto")))
    assertFalse(client.descriptor.isSupportedFile(ide.file("ws/iface/c.txt")))
    assertFalse(client.descriptor.isSupportedFile(ide.file("elsewhere/c.proto")))
    ide.clients.stopAll()
    val received = File("$vsidlc.log").readLines()
    // Each of the two opened files sent exactly one didOpen to the server.
    assertEquals(2, received.count { it.contains("textDocument/didOpen") }, received.toString())
  }

  @Test
  fun `a file outside any repo tree is remembered and not looked up again`() {
    val outside = ide.file("plain/x.vsidl")
    ide.open(outside)
    // The probe count is taken after the first open, and the second open of the same file must not
    // add to it.
    val probes = service.diskProbeCountForTests.get()
    assertTrue(service.isKnownNonRepoFile(outside))
    assertNull(service.cachedSnapshotForFile(outside))
    ide.open(outside)
    assertEquals(probes, service.diskProbeCountForTests.get())
    assertEquals(emptyList<Any>(), warnings())
  }

  @Test
  fun `a launch after vsidlc went away refreshes the snapshot quietly and fails`() {
    val root = Files.createDirectories(temp.resolve("ws/.repo")).parent
    val vsidlc = ide.languageServer("ws/" + VsidlWorkspaceService.VSIDLC_PATH)
    // The descriptor takes a snapshot made while vsidlc still existed, so this refresh shows no
    // warning despite emitWarnings.
    val descriptor = PlatformVsidlLspServerDescriptor(ide.project, service.refreshWorkspaceSnapshot(root, emitWarnings = true))
    Files.delete(vsidlc)
    // A launch after the delete throws and stores a snapshot with no compiler path, and it shows
    // no warning.
    val error = assertThrows<ExecutionException> { descriptor.createCommandLine() }
    assertEquals("vsidlc not found at $vsidlc", error.message)
    assertEquals(VsidlSnapshot(root, null), service.cachedSnapshotForFile(ide.file("ws/a.vsidl")))
    assertEquals(emptyList<Any>(), warnings())
  }

  @Test
  fun `a snapshot covers the paths strictly under its root`() {
    val snapshot = VsidlSnapshot(Path.of("/ws"), null)
    // /ws/a/../b.proto normalizes to /ws/b.proto, which is still under the root. The root /ws
    // itself, the sibling /ws-other and /ws/../b.vsidl, which normalizes outside the root, are not
    // covered.
    assertTrue(snapshot.coversFile(Path.of("/ws/a/b.vsidl")))
    assertTrue(snapshot.coversFile(Path.of("/ws/a/../b.proto")))
    assertFalse(snapshot.coversFile(Path.of("/ws")))
    assertFalse(snapshot.coversFile(Path.of("/ws-other/b.vsidl")))
    assertFalse(snapshot.coversFile(Path.of("/ws/../b.vsidl")))
  }
}
