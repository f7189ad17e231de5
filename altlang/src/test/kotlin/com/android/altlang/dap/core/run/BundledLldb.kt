package com.android.altlang.dap.core.run

import com.android.altlang.dap.core.language.DapLanguageProfile
import com.intellij.ide.plugins.PluginLoader
import java.nio.file.Files
import java.nio.file.Path

/**
 * The altlang plug-in loaded from a plug-ins folder whose lldb is laid out as `LldbPathMapper`
 * reads it, with the stand-in `lldb-dap` (over Debian's lldb-19) once [installAdapter] ran.
 */
class BundledLldb(pluginsDir: Path) {
  val lldb: Path = pluginsDir.resolve("com.android.altlang/resources/lldb")

  init {
    Files.createDirectories(lldb.resolve("lib/python"))
    Files.createDirectories(lldb.resolve("bin"))
    Files.createSymbolicLink(lldb.resolve("bin/lldb-server"), Path.of("/usr/bin/lldb-server-19"))
    System.setProperty("idea.plugins.path", pluginsDir.toString())
    PluginLoader.load("com.android.altlang")
  }

  fun installAdapter(): Path =
    Files.createSymbolicLink(lldb.resolve("bin/lldb-dap"), Path.of("../stubs/bin/lldb-dap").toAbsolutePath())

  /** Builds [source] with `gcc -g` into [dir] and returns the program. */
  fun program(dir: Path, source: String): Path {
    Files.writeString(dir.resolve("main.c"), source)
    val gcc = ProcessBuilder("gcc", "-g", "-o", "main", "main.c").directory(dir.toFile()).inheritIO().start()
    check(gcc.waitFor() == 0) { "gcc failed" }
    return dir.resolve("main")
  }

  /** A C profile, as a language plug-in would hand it in. */
  object CProfile : DapLanguageProfile {
    override val id = "c"
    override val displayName = "C"
    override val fileExtensions = setOf("c")
  }
}
