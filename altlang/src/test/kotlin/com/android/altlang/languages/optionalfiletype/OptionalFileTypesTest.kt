/*
 * Tests OptionalFileTypeRegistrar and OptionalFileTypeEP with no competing plug-in. Opening a
 * project maps each optional extension to its type without warnings. Running the registrar again
 * takes back an extension that a plain-text association had taken. The extension point splits its
 * lists on semicolons and checks the fieldName and the class before returning a singleton.
 */
package com.android.altlang.languages.optionalfiletype

import com.android.altlang.go.GoFileType
import com.android.altlang.openProject
import com.android.altlang.python.PythonFileType
import com.android.altlang.rust.RustFileType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.ExtensionFileNameMatcher
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class OptionalFileTypesTest {
  @TempDir
  lateinit var temp: Path

  @Test
  fun `opening a project associates the unclaimed optional extensions`() {
    openProject(temp)
    val types = FileTypeManager.getInstance()
    val expected = mapOf("go" to GoFileType, "py" to PythonFileType, "pyi" to PythonFileType, "pyw" to PythonFileType,
      "rs" to RustFileType, "rast" to RustFileType)
    // Looks up every extension and compares whole maps, so a failure shows all wrong entries at
    // once.
    assertEquals(expected, expected.keys.associateWith { types.getFileTypeByExtension(it) })
    assertEquals(emptyList<String>(), Logger.getRecords().filter { it.startsWith("WARN") })
  }

  @Test
  fun `a new project associates again what a fallback association took`() {
    val project = openProject(temp)
    val types = FileTypeManager.getInstance()
    // Associates "pyw" with plain text, as a fallback would, to take it from the Python type.
    types.associate(PlainTextFileType.INSTANCE, ExtensionFileNameMatcher("pyw"))
    // Calls execute directly on the already opened project instead of opening a new one.
    runBlocking { OptionalFileTypeRegistrar().execute(project) }
    assertSame(PythonFileType, types.getFileTypeByExtension("pyw"))
    // After the registrar runs, no other type claims the Python entry's extensions.
    assertNull(OptionalFileTypeEP.EP_NAME.extensionList.first { it.name == "Python" }.findClaimingFileType())
  }

  @Test
  fun `the extension point splits its lists on semicolons and checks the class it instantiates`() {
    openProject(temp)
    val ep = OptionalFileTypeEP().apply {
      extensions = "go;mod"
      replaceableFileTypes = "A;B"
      implementationClass = GoFileType::class.java.name
    }
    assertEquals(listOf("go", "mod"), ep.extensionsList)
    assertEquals(setOf("A", "B"), ep.replaceableSet)
    // An entry with no extensions set yields an empty list, not a list holding one blank string.
    assertEquals(emptyList<String>(), OptionalFileTypeEP().extensionsList)

    // The fieldName check fails before any class is loaded.
    assertEquals("fieldName is required to ensure singleton instance of LanguageFileType",
      assertThrows<IllegalStateException> { ep.instance() }.message)
    ep.fieldName = "INSTANCE"
    // With fieldName "INSTANCE" the Kotlin object itself is returned.
    assertSame(GoFileType, ep.instance())
    ep.implementationClass = PlainTextFileType::class.java.name
    // A class that is not an OptionalLanguageFileType is rejected, even with a fieldName set.
    assertEquals("Class ${PlainTextFileType::class.java.name} does not extend OptionalLanguageFileType",
      assertThrows<IllegalStateException> { ep.instance() }.message)
  }
}
