/*
 * Tests the Soong rust-analyzer setup in a checkout marked by .repo/manifest.xml. The helpers
 * write files, open a project and place a language server executable, whose received messages are
 * read from the file beside it ending in .log. The first test checks the server id, the command
 * line, the workspace folders sent in initialize and a settings message after initialized. The
 * second test checks that configuration problems start no server and that each warning is shown
 * once.
 */
package com.android.altlang.rust

import com.android.altlang.languageServerAt
import com.android.altlang.open
import com.android.altlang.openProject
import com.android.altlang.write
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.redhat.devtools.lsp4ij.LanguageServerManager
import com.redhat.devtools.lsp4ij.server.OSProcessStreamConnectionProvider
import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SoongRustServerTest {
  @TempDir
  lateinit var temp: Path

  @Test
  fun `a configured checkout starts rust-analyzer with filtered workspace folders, then sends the rustfmt settings`() {
    val root = temp.resolve("checkout")
    write(root.resolve(".repo/manifest.xml"))
    val analyzer = languageServerAt(root.resolve("prebuilts/rust-toolchain/linux-x86/stable/rust-analyzer"))
    write(root.resolve("rust-project.json"), "{}")
    val project = openProject(root)
    (project as ProjectImpl).contentRoots += listOf("out/soong/.intermediates", "x.gen-info", "src").map { root.resolve(it) }

    project.open(write(root.resolve("src/lib.rs"), "fn f() {}\n"))
    val servers = LanguageServerManager.getInstance(project)
    servers.stopAll()

    val server = servers.servers.single()
    assertEquals("soongRustAnalyzer", server.serverId)
    assertEquals(listOf(analyzer.toString()), (server.connectionProvider as OSProcessStreamConnectionProvider).commandLine.commandLineList)
    val received = File("$analyzer.log").readLines()
    val initialize = received.single { it.contains("\"initialize\"") }
    assertTrue(initialize.contains(""""workspaceFolders":[{"uri":"${root.toUri()}","name":"checkout"},{"uri":"${root.resolve("src").toUri()}","name":"src"}]"""),
      initialize)
    // indexOfFirst gives -1 when no line matches, so a missing settings message fails the
    // comparison below; the settings must come after the "initialized" notification.
    val settings = received.indexOfFirst { it.contains(
      """{"settings":{"rust-analyzer":{"rustfmt":{"extraArgs":["--config-path","$root/build/soong/scripts/rustfmt.toml"]}}}}""") }
    assertTrue(settings > received.indexOfFirst { it.contains("\"initialized\"") }, received.toString())
  }

  @Test
  fun `each distinct configuration warning is shown once`() {
    val root = temp.resolve("checkout")
    write(root.resolve(".repo/manifest.xml"))
    val project = openProject(root)
    // The first two opens happen with neither the analyzer nor a rust-project.json present. The
    // analyzer is then added and the project file is written only under out/soong, and two more
    // opens follow.
    project.open(write(root.resolve("a.rs")))
    project.open(write(root.resolve("b.rs")))
    languageServerAt(root.resolve(SoongWorkspaceService.RUST_ANALYZER_PATH))
    write(root.resolve("out/soong/rust-project.json"))
    project.open(write(root.resolve("c.rs")))
    project.open(write(root.resolve("d.rs")))

    assertEquals(emptyList<Any>(), LanguageServerManager.getInstance(project).servers)
    // Four opens give exactly two warnings, one per distinct problem; only the first line of each
    // notification is compared.
    assertEquals(listOf(
      "Rust analyzer not found at prebuilts/rust-toolchain/linux-x86/stable/rust-analyzer.",
      "Rust project found at out/soong/rust-project.json, but it has not been symlinked to $root.",
    ), NotificationsManager.getNotificationsManager().shown.map { it.content.lines().first() })
  }
}
