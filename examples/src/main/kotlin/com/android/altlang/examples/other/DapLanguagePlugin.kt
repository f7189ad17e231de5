package com.android.altlang.examples.other

import com.android.altlang.dap.adapterkit.transport.TcpAfterStartupBlueprint
import com.android.altlang.dap.core.adapter.DapAdapterDescriptor
import com.android.altlang.dap.core.adapter.DapServerSpawnSpec
import com.android.altlang.dap.core.language.DapLanguageProfile
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import java.net.InetSocketAddress
import java.nio.file.Path

/** Plays a C/C++ plug-in's DAP profile. */
class CDapProfile : DapLanguageProfile {
  override val id = "c"
  override val displayName = "C/C++"
  override val fileExtensions = setOf("c", "cc", "cpp", "h")
}

/** Plays a Rust plug-in's DAP profile. */
class RustDapProfile : DapLanguageProfile {
  override val id = "rust"
  override val displayName = "Rust"
  override val fileExtensions = setOf("rs")
}

/** Plays a Rust plug-in's own adapter: lldb-dap of the system, listening on port 4711. */
class SystemLldbDapDescriptor : DapAdapterDescriptor {
  override val id = "system-lldb-dap"
  override val displayName = "System lldb-dap"
  override fun resolve(): Path? = Path.of("/usr/bin/lldb-dap-19")
  override fun spawnSpec(binary: Path) = DapServerSpawnSpec(
    command = listOf(binary.toString(), "--port", "4711"),
    transport = TcpAfterStartupBlueprint(InetSocketAddress("127.0.0.1", 4711)),
  )
}

/**
 * Registers, as the host would from its plugin.xml, a language plug-in: the C and Rust profiles,
 * its adapter, and bindings: the bundled lldb for C (its default) and Rust, its own adapter for Rust
 * (its default), and a binding to an adapter nobody registers.
 */
fun registerDapLanguagePlugin() {
  val plugin = IdeaPluginDescriptorImpl("com.android.altlang.examples.daplang", "DAP languages",
    CDapProfile::class.java.protectionDomain.codeSource.location, CDapProfile::class.java.classLoader)
  fun register(point: String, attributes: Map<String, String>) =
    PluginLoader.area.registerExtension("com.android.altlang.dap.$point", ExtensionsAreaImpl.Declaration(plugin, attributes))
  register("languageProfile", mapOf("implementation" to CDapProfile::class.java.name))
  register("languageProfile", mapOf("implementation" to RustDapProfile::class.java.name))
  register("adapterDescriptor", mapOf("implementation" to SystemLldbDapDescriptor::class.java.name))
  register("adapterBinding", mapOf("adapterId" to "lldb-builtin", "languageIds" to "c, rust", "defaultForLanguageIds" to "c"))
  register("adapterBinding", mapOf("adapterId" to "system-lldb-dap", "languageIds" to "rust", "defaultForLanguageIds" to "rust"))
  register("adapterBinding", mapOf("adapterId" to "gdb", "languageIds" to "c", "defaultForLanguageIds" to "c"))
}
