/*
 * Checks that DapRegistry builds its adapters, language profiles and bindings from the
 * "com.android.altlang.dap.*" extension points. The plug-in is loaded first, so the registry
 * starts with only the "lldb-builtin" descriptor and no bindings. The test then registers
 * profiles, one descriptor and three bindings under its own plug-in descriptor, and queries the
 * same registry instance again. It checks how each language's default adapter is chosen, how
 * bindings to an unknown adapter are handled, and how files are matched to profiles by extension.
 */
package com.android.altlang.dap.core.run

import com.android.altlang.dap.core.adapter.AdapterUnavailableException
import com.android.altlang.dap.core.adapter.DapAdapterDescriptor
import com.android.altlang.dap.core.adapter.DapServerSpawnSpec
import com.android.altlang.dap.core.language.DapLanguageProfile
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The registry over the extension points: the plug-in's own lldb adapter and what a language plug-in hands in. */
class DapRegistryTest {
  /**
   * A fresh directory per test; it serves as the test plug-in's location and holds the files given
   * to profileForFile.
   */
  @TempDir
  lateinit var temp: Path

  /**
   * Registered below by class name; its "rs" extension is what lib.RS is matched against.
   */
  class RustProfile : DapLanguageProfile {
    override val id = "rust"
    override val displayName = "Rust"
    override val fileExtensions = setOf("rs")
  }

  /**
   * Bound only to the adapter "missing", which has no descriptor, so all() leaves it out while
   * profilesForAdapter("missing") still lists it.
   */
  class GoProfile : DapLanguageProfile {
    override val id = "go"
    override val displayName = "Go"
    override val fileExtensions = setOf("go")
  }

  /**
   * Only its id is used, to become rust's default through a binding; spawnSpec throws because
   * nothing launches it here.
   */
  class OtherAdapter : DapAdapterDescriptor {
    override val id = "other"
    override val displayName = "Other"
    override fun spawnSpec(binary: Path): DapServerSpawnSpec = throw UnsupportedOperationException()
  }

  @Test
  fun `descriptors, profiles and bindings come from the extension points, with a default adapter per language`() {
    PluginLoader.load("com.android.altlang")
    val registry = DapRegistry.instance
    assertEquals(listOf("lldb-builtin"), registry.adapterDescriptors().map { it.id })
    // With no bindings at all, the failure names the empty registry, not the requested id "c".
    assertEquals("No DAP language bindings are registered", assertThrows<IllegalStateException> { registry.entryFor("c") }.message)

    val plugin = IdeaPluginDescriptorImpl("test.languages", "Languages", temp.toUri().toURL(), javaClass.classLoader)
    // Prefixes the point name with "com.android.altlang.dap." and turns the attribute pairs into
    // the declaration's map, owned by the test plug-in.
    fun register(point: String, vararg attributes: Pair<String, String>) =
      PluginLoader.area.registerExtension("com.android.altlang.dap.$point", ExtensionsAreaImpl.Declaration(plugin, mapOf(*attributes)))
    register("languageProfile", "implementation" to BundledLldb.CProfile::class.java.name)
    register("languageProfile", "implementation" to RustProfile::class.java.name)
    register("languageProfile", "implementation" to GoProfile::class.java.name)
    register("adapterDescriptor", "implementation" to OtherAdapter::class.java.name)
    // The padded list with an empty item yields just c and rust, as
    // profilesForAdapter("lldb-builtin") shows below, so ids are trimmed and blank items dropped.
    register("adapterBinding", "adapterId" to "lldb-builtin", "languageIds" to " c, ,rust ")
    // c now has two adapters and no declared default; rust declares "other" as its default.
    register("adapterBinding", "adapterId" to "other", "languageIds" to "rust,c", "defaultForLanguageIds" to "rust")
    register("adapterBinding", "adapterId" to "missing", "languageIds" to "go", "defaultForLanguageIds" to "go")

    // c keeps "lldb-builtin" as its default, the first adapter bound to it, with its adapters in
    // registration order; rust's declared default "other" wins over "lldb-builtin".
    assertEquals(
      listOf(DapRegistry.Entry(BundledLldb.CProfile, "lldb-builtin", listOf("lldb-builtin", "other")), "rust" to "other"),
      registry.all().let { listOf(it[0], it[1].profile.id to it[1].defaultAdapterId) },
    )
    // all() has two entries, not three: go's only adapter has no descriptor.
    assertEquals(2, registry.all().size, "go has no registered adapter")
    assertEquals("No DAP language binding is registered with id 'go'", assertThrows<IllegalStateException> { registry.profileFor("go") }.message)
    assertEquals(listOf("c", "rust"), registry.profilesForAdapter("lldb-builtin").map { it.id })
    assertEquals(listOf("go"), registry.profilesForAdapter("missing").map { it.id })
    // An adapter id that is bound but has no descriptor fails with AdapterUnavailableException
    // rather than returning null.
    assertThrows<AdapterUnavailableException> { registry.adapterDescriptor("missing") }

    // Creates an empty file in the temp directory and looks it up through the VFS; the lookup's
    // result may be null, hence the assertion.
    fun file(name: String) = LocalFileSystem.getInstance().findFileByPath(Files.createFile(temp.resolve(name)).toString())!!
    // "RS" matches the profile's "rs", so extensions are compared without regard to case.
    assertEquals("rust", registry.profileForFile(file("lib.RS"))?.id)
    // A file no profile claims gives null, not an exception.
    assertNull(registry.profileForFile(file("notes.txt")))
  }
}
