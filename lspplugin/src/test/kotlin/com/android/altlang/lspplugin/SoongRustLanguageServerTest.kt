/*
 * Runs the Rust language-server plug-in the way the IDE would. Before each test, load brings the
 * plug-in in through PluginLoader and opens a project rooted at the temp folder. A test then
 * builds a checkout on disk with checkout and opens a file in it. The checkout may hold a
 * rust-analyzer script that starts a recording language server, which writes every message it
 * receives to a log beside the script. Tests read that log, the language server manager's matches
 * and servers, and the shown notifications.
 */
package com.android.altlang.lspplugin

import com.intellij.ide.plugins.PluginLoader
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.redhat.devtools.lsp4ij.LanguageServerManager
import com.redhat.devtools.lsp4ij.server.OSProcessStreamConnectionProvider
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The plug-in's jobs, run through its plugin.xml as the IDE loads it. */
class SoongRustLanguageServerTest {
  @TempDir
  lateinit var temp: Path

  private lateinit var project: Project

  @BeforeEach
  fun load() {
    PluginLoader.load("com.android.altlang.lspplugin")
    // The project root is the temp folder itself, so every checkout made under it lies inside the
    // project.
    project = ProjectManager.getInstance().loadAndOpenProject(temp.toString())
  }

  /** Makes a checkout at [root] with the given parts and a Rust file in it. */
  private fun checkout(root: Path, analyzer: Boolean, rootProject: Boolean, outProject: Boolean = false): File {
    // The .repo folder marks root as a checkout root for SoongWorkspaceService, the same marker
    // SoongWorkspaceServiceTest relies on.
    Files.createDirectories(root.resolve(".repo"))
    if (analyzer) {
      val exe = root.resolve(SoongWorkspaceService.RUST_ANALYZER_PATH)
      Files.createDirectories(exe.parent)
      // The script runs the current JVM with the test classpath, so the recording server class is
      // found without a separate build. "$0.log" makes the log path the script's own path plus
      // .log, which is why the test below can read it from exePath.
      val java = Path.of(System.getProperty("java.home"), "bin", "java")
      Files.writeString(exe, "#!/bin/sh\nexec '$java' -cp '${System.getProperty("java.class.path")}' " +
        "standin.languageserver.RecordingLanguageServer --log \"\$0.log\"\n")
      // The script must be executable for the connection provider to start it as a process.
      exe.toFile().setExecutable(true)
    }
    // rootProject puts rust-project.json at the checkout root. outProject puts it only under
    // out/soong, which the matcher reports as not yet symlinked.
    if (rootProject) Files.writeString(root.resolve("rust-project.json"), "{}")
    if (outProject) Files.createDirectories(root.resolve("out/soong")).resolve("rust-project.json").toFile().writeText("{}")
    // Returns src/lib.rs, holding one function; this is the file the tests open.
    return Files.createDirectories(root.resolve("src")).resolve("lib.rs").toFile().apply { writeText("fn f() {}\n") }
  }

  /**
   * Opening the file with focus is what the tests rely on to run document matching and, when the
   * file is accepted, to start a server.
   */
  private fun open(file: File) =
    FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().findFileByPath(file.path)!!, true)

  /**
   * Keeps only each shown notification's content, which the tests compare as text.
   */
  private fun warnings() = NotificationsManager.getNotificationsManager().shown.map { it.content }

  @Test
  fun `rs files get the plug-in's Rust file type`() {
    assertSame(RustFileType, FileTypeManager.getInstance().getFileTypeByExtension("rs"))
  }

  @Test
  fun `a configured checkout starts rust-analyzer and sends the rustfmt settings once started`() {
    val root = temp.resolve("checkout")
    open(checkout(root, analyzer = true, rootProject = true))

    val servers = LanguageServerManager.getInstance(project)
    servers.stopAll()
    // single() fails unless opening the file started exactly one server.
    val commandLine = (servers.servers.single().connectionProvider as OSProcessStreamConnectionProvider).commandLine
    // The command line is the analyzer path alone, with no arguments.
    assertEquals(listOf(root.resolve("prebuilts/rust/linux-x86/stable/rust-analyzer").toString()), commandLine.commandLineList)
    val received = File(commandLine.exePath + ".log").readLines()
    val configuration = received.single { it.contains("workspace/didChangeConfiguration") }
    // The expected path joins the checkout root with build/soong/scripts/rustfmt.toml. For a root
    // of /tmp/x/checkout it is /tmp/x/checkout/build/soong/scripts/rustfmt.toml.
    assertTrue(configuration.contains(
      """{"settings":{"rust-analyzer":{"rustfmt":{"extraArgs":["--config-path","$root/build/soong/scripts/rustfmt.toml"]}}}}"""),
      configuration)
    // The configuration must be logged after the initialized notification.
    assertTrue(received.indexOfFirst { it.contains("\"initialized\"") } < received.indexOf(configuration))
    assertEquals(emptyList<String>(), warnings())
  }

  @Test
  fun `each project's server starts the analyzer of the tree its own matcher accepted`() {
    val file = LocalFileSystem.getInstance().findFileByPath(checkout(temp.resolve("a"), analyzer = true, rootProject = true).path)!!
    // Matching a file in tree a for the first project ties that project to a. A second project
    // then opens a file in tree b.
    assertTrue(SoongRustDocumentMatcher().match(file, project))
    val other = ProjectManager.getInstance().loadAndOpenProject(temp.resolve("b").toString())
    FileEditorManager.getInstance(other).openFile(LocalFileSystem.getInstance().findFileByPath(
      checkout(temp.resolve("b"), analyzer = true, rootProject = true).path)!!, true)
    LanguageServerManager.getInstance(other).stopAll()

    // The provider is created for the first project after b was matched. It must still point at
    // a's analyzer, so one project's match does not overwrite another's.
    val provider = SoongRustLanguageServerFactory().createConnectionProvider(project) as OSProcessStreamConnectionProvider
    assertEquals(listOf(temp.resolve("a/${SoongWorkspaceService.RUST_ANALYZER_PATH}").toString()), provider.commandLine.commandLineList)
  }

  @Test
  fun `the matcher refuses unconfigured files with the code's warnings`() {
    // Each case pairs a file with the expected warning prefix. The null case is a file outside any
    // checkout, which is refused without a warning.
    val cases = listOf(
      temp.resolve("outside.rs").toFile().apply { writeText("") } to null,
      checkout(temp.resolve("a"), analyzer = false, rootProject = true) to "Rust analyzer not found at",
      checkout(temp.resolve("b"), analyzer = true, rootProject = false, outProject = true) to
        "Rust project found at out/soong/rust-project.json, but it has not been symlinked to ${temp.resolve("b")}.",
      checkout(temp.resolve("c"), analyzer = true, rootProject = false) to "No rust-project.json found at",
    )
    for ((file, warning) in cases) {
      // load runs again for each case, so each case is checked against its own matches, servers
      // and warnings.
      load()
      open(file)
      val servers = LanguageServerManager.getInstance(project)
      // Exactly one match attempt was made, and it was refused.
      assertEquals(listOf(false), servers.matches.values.single().map { it.accepted }, file.path)
      assertEquals(emptyList<Any>(), servers.servers)
      // Each warning is cut to its first line and to the length of the expected prefix. In the
      // null case the length is 0 and listOfNotNull gives an empty list, so no warning at all may
      // be shown.
      assertEquals(listOfNotNull(warning), warnings().map { it.lines().first().take(warning?.length ?: 0) }, file.path)
    }
  }
}
