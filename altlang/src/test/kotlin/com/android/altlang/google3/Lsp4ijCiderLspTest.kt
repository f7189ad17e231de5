/*
 * Tests the LSP4IJ front end's CiderLSP servers. Both the plain and the Rust factory build the
 * same process command, and files are matched by their location under the cloud workspace prefix.
 * The Rust factory differs only in its client features, which turn semantic tokens off.
 */
package com.android.altlang.google3

import com.android.altlang.openProject
import com.android.altlang.rust.CiderRustLspLanguageServerFactory
import com.android.altlang.write
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.intellij.openapi.vfs.VirtualFile
import com.redhat.devtools.lsp4ij.server.OSProcessStreamConnectionProvider
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The LSP4IJ front end's CiderLSP server (part 001). */
class Lsp4ijCiderLspTest {
  @TempDir
  lateinit var temp: Path

  @Test
  fun `files under the cloud workspace prefix are matched and ciderlsp starts with no arguments`() {
    val project = openProject(temp)
    val matcher = Google3DocumentMatcher()
    // An anonymous VirtualFile under the prefix is enough for a match; a file in the temp folder
    // is not matched, since only the path decides.
    assertTrue(matcher.match(object : VirtualFile(Path.of("/google/src/cloud/me/ws/main.go")) {}, project))
    assertFalse(matcher.match(object : VirtualFile(temp.resolve("main.go")) {}, project))

    // Both factories are expected to build a process connection whose command line is the bare
    // server path with no arguments.
    for (factory in listOf(CiderLspLanguageServerFactory(), CiderRustLspLanguageServerFactory())) {
      val provider = factory.createConnectionProvider(project) as OSProcessStreamConnectionProvider
      assertEquals(listOf("/google/bin/releases/cider/ciderlsp/ciderlsp"), provider.commandLine.commandLineList)
    }
  }

  @Test
  fun `the Rust variant turns semantic tokens off`() {
    val project = openProject(temp)
    // Writes a.rs and looks up its PsiFile through the VFS, so the features are checked against a
    // real Rust file.
    val rustFile = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(write(temp.resolve("a.rs")).toString())!!)!!
    val rust = CiderRustLspLanguageServerFactory().createClientFeatures().semanticTokensFeature
    // Both checks must be false for the Rust variant, while the plain factory reports both true.
    assertFalse(rust.isSupported(rustFile) || rust.isSemanticTokensSupported(rustFile))
    val plain = CiderLspLanguageServerFactory().createClientFeatures().semanticTokensFeature
    assertTrue(plain.isSupported(rustFile) && plain.isSemanticTokensSupported(rustFile))
  }
}
