/*
 * Tests the CiderLSP support of the platform-LSP front end in a PlatformLspTestProject. Before
 * each test, a path provider, the listed extensions "cc;go" and two server options are registered.
 * Opening files drives client startup, and the tests check which files start a client, the command
 * line, per-file URI mapping, the C/C++-only customizations and the parsing of the extension list.
 * Every client is stopped after each test, so none carries over to the next.
 */
package com.android.altlang.google3

import com.android.altlang.PlatformLspTestProject
import com.android.altlang.go.GoLanguage
import com.intellij.extapi.psi.PsiFileBase
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.customization.LspDocumentHighlightsSupport
import com.intellij.platform.lsp.api.customization.LspRenameSupport
import com.intellij.platform.lsp.api.customization.LspSemanticTokensSupport
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiManager
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Claims files under a folder named `google3`; maps only those under `google3/mapped/`. */
class TestGoogle3PathProvider : Google3PathProvider {
  /**
   * A file counts as claimed when a google3 folder appears anywhere in its path.
   */
  override fun isGoogle3File(file: VirtualFile, project: Project): Boolean = "/google3/" in file.path

  /**
   * substringAfter returns the empty default when the marker is absent, and takeIf turns that into
   * null. So ".../google3/mapped/x.cc" maps to the root plus "x.cc", while "google3/other/y.go"
   * gets no mapped path.
   */
  override fun getGoogle3Path(file: VirtualFile, project: Project): Path? =
    file.path.substringAfter("/google3/mapped/", "").takeIf { it.isNotEmpty() }?.let { Path.of("/google/src/cloud/u/c/google3", it) }
}

/**
 * A language with the ID "C/C++", used to give a PsiFile the language the customization checks
 * for.
 */
object TestCxxLanguage : Language("C/C++")

/** The CiderLSP job of the platform-LSP front end, with another plug-in's entries registered. */
class CiderLspTest {
  @TempDir
  lateinit var temp: Path

  private lateinit var ide: PlatformLspTestProject

  @BeforeEach
  fun load() {
    ide = PlatformLspTestProject(temp)
    ide.register("com.android.altlang.google3.pathProvider", "implementation" to TestGoogle3PathProvider::class.java.name)
    ide.register("com.android.altlang.google3.ciderLspSupportFileProvider", "extensions" to "cc;go")
    // The two option entries are registered in this order, and the command line is expected to
    // list them in the same order.
    ide.register("com.android.altlang.google3.ciderLspOption", "value" to "--a=1")
    ide.register("com.android.altlang.google3.ciderLspOption", "value" to "--b")
  }

  @AfterEach
  fun stop() = ide.clients.stopAll()

  @Test
  fun `a claimed google3 file of a listed extension starts ciderlsp with the options, under the first mapped URI`() {
    // notes.txt is claimed, but its extension is not listed; x.cc is listed, but not claimed;
    // neither opening starts a client.
    ide.open(ide.file("google3/foo/notes.txt"))
    ide.open(ide.file("elsewhere/x.cc"))
    assertEquals(emptyList<Any>(), ide.clients.allClients)

    val mapped = ide.file("google3/mapped/x.cc")
    ide.open(mapped)
    val client = ide.clients.allClients.single()
    // The options follow the server path and a fixed flag.
    assertEquals(listOf(CIDER_LSP_PATH, "--noforward_sync_responses", "--a=1", "--b"), client.commandLine!!.commandLineList)
    // A file with a mapped path gets a file URI built from that mapped path, not from its location
    // on disk.
    assertEquals("file:///google/src/cloud/u/c/google3/x.cc", client.descriptor.getFileUri(mapped))
    val unmapped = ide.file("google3/other/y.go")
    // With no mapped path, the file's own URL is used.
    assertEquals(unmapped.url, client.descriptor.getFileUri(unmapped))
    ide.open(unmapped)
    // Opening a second supported file reuses the running client instead of starting another.
    assertEquals(listOf(client), ide.clients.allClients)
    // notes.txt is claimed but its extension is not listed, so it is the only file reported
    // unsupported.
    assertEquals(listOf(true, true, false), listOf(mapped, unmapped, ide.file("google3/foo/notes.txt")).map(client.descriptor::isSupportedFile))
  }

  @Test
  fun `C and C++ files ask the server for semantic tokens, rename and highlights, others as by default`() {
    val customization = CiderLspCustomization()
    val file = ide.file("google3/x.cc")
    // Builds a PsiFile over the same virtual file with a chosen language, so only the language
    // differs between the cases.
    fun psi(language: Language) = object : PsiFileBase(FileViewProvider(PsiManager.getInstance(ide.project), file, "", language), language) {}
    for ((psiFile, expected) in listOf(psi(TestCxxLanguage) to true, psi(GoLanguage) to false)) {
      // Semantic tokens, rename and document highlights go to the server for the C/C++ file and
      // not for the Go one.
      assertEquals(expected, (customization.semanticTokensCustomizer as LspSemanticTokensSupport).shouldAskServerForSemanticTokens(psiFile))
      assertEquals(expected, (customization.renameCustomizer as LspRenameSupport).shouldRunRename(psiFile))
      assertEquals(expected, (customization.documentHighlightsCustomizer as LspDocumentHighlightsSupport).shouldAskServerForDocumentHighlights(psiFile))
    }
    // Formatting of the .cc file is expected to be left to the server alone.
    assertTrue(customization.formattingCustomizer.shouldFormatThisFileExclusivelyByServer(file, true, false))
  }

  @Test
  fun `supported extensions are split on semicolons, trimmed, blanks dropped, case kept`() {
    // " go; ;CC " yields "go" and "CC": the blank middle entry is dropped and the upper case is
    // kept.
    assertEquals(listOf("go", "CC"), CiderLspSupportFileProvider().apply { extensions = " go; ;CC " }.getSupportedExtensions())
    // A Makefile under google3 has no extension, so it does not match even though it is claimed.
    assertFalse(matchGoogle3Document(ide.file("google3/Makefile"), ide.project))
  }
}
