/*
 * Checks how SoongWorkspaceService finds a checkout root, meaning a folder holding .repo, and when
 * it keeps a root it has already found.
 */
package com.android.altlang.lspplugin

import com.intellij.ide.plugins.PluginLoader
import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SoongWorkspaceServiceTest {
  @TempDir
  lateinit var temp: Path

  private fun repo(path: String): File = temp.resolve(path).toFile().apply { resolve(".repo").mkdirs() }

  @Test
  fun `the root search starts at the file, goes up, and a found root is reused for paths under it alone`() {
    PluginLoader.load("com.android.altlang.lspplugin")
    val outer = repo("outer")
    val inner = repo("outer/inner")
    val service = SoongWorkspaceService()

    // A folder that is itself a root is found before any parent is tried.
    service.checkRustConfiguredForFile(inner)
    assertEquals(inner, service.workspaceRoot)

    service.checkRustConfiguredForFile(outer.resolve("src/lib.rs"))
    assertEquals(outer, service.workspaceRoot)

    service.checkRustConfiguredForFile(inner.resolve("src/lib.rs"))
    // inner lies under the current root outer, so outer is kept even though inner is nearer.
    assertEquals(outer, service.workspaceRoot)

    val sibling = repo("outer2")
    // outer2 begins with the text "outer" but is not under that folder, so a new root is searched
    // for.
    service.checkRustConfiguredForFile(sibling.resolve("src/lib.rs"))
    assertEquals(sibling, service.workspaceRoot)
  }
}
