/*
 * Tests LldbPathMapper and the lldb layout that BundledLldb sets up under a temporary plugins
 * folder. It covers the lldb-server lookup per ABI, the environment applied before launching the
 * lldb client, the adapter descriptor refusing to spawn when part of the layout is missing, and
 * the text health report that an action opens. The steps depend on their order: lib/python is
 * deleted after the environment check, so both the descriptor and the report see PYTHONPATH
 * missing.
 */
package com.android.altlang.lldb

import com.android.altlang.dap.core.run.BundledLldb
import com.android.altlang.dap.core.run.DapRegistry
import com.android.sdklib.devices.Abi
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.testFramework.LightVirtualFile
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The plug-in's lldb layout, the environment lldb-dap runs with, and the installation health report. */
class LldbPathMapperTest {
  @TempDir
  lateinit var temp: Path

  @Test
  fun `paths resolve in the plug-in folder, feed lldb-dap's environment and the health report, which says what is missing`() {
    val bundle = BundledLldb(temp.resolve("plugins"))
    val lldb = bundle.lldb
    bundle.installAdapter()
    // Only the arm64-v8a lldb-server is created, so every other ABI lacks one.
    Files.createDirectories(lldb.resolve("android/arm64-v8a"))
    Files.createFile(lldb.resolve("android/arm64-v8a/lldb-server"))
    val mapper = service<LldbPathMapper>()
    assertEquals(lldb.resolve("android/arm64-v8a/lldb-server"), mapper.getLldbServer(Abi.ARM64_V8A))
    // X86 has no lldb-server file, so the lookup throws instead of returning a path.
    assertThrows<IllegalStateException> { mapper.getLldbServer(Abi.X86) }

    val environment = mutableMapOf("PYTHONPATH" to "/old", "PYTHONHOME" to "/old-home")
    // Applied to an existing map: lldb's folder replaces PYTHONHOME, is put in front of the old
    // PYTHONPATH, and the two missing variables are added.
    applyLldbClientLaunchEnvironment(environment)
    assertEquals(
      mapOf("PYTHONHOME" to "$lldb", "PYTHONPATH" to "$lldb/lib/python:/old", "LD_LIBRARY_PATH" to "$lldb/lib64",
        "LLDB_DEBUGSERVER_PATH" to "$lldb/bin/lldb-server"),
      environment,
    )

    Files.delete(lldb.resolve("lib/python"))
    val descriptor = DapRegistry.instance.adapterDescriptor("lldb-builtin")
    // Provisioning succeeds, but building the spawn spec fails, and its message names the variable
    // whose folder is missing.
    val incomplete = assertThrows<IllegalStateException> { descriptor.spawnSpec(descriptor.provision()) }
    assertTrue(incomplete.message!!.contains("PYTHONPATH"))

    val project = ProjectManager.getInstance().loadAndOpenProject(temp.toString())
    val action = ActionManager.getInstance().getAction("com.android.altlang.lldb.LldbInstallationHealthReportAction")
    action.actionPerformed(AnActionEvent(project))
    // The report opens as the only file in the editor, held in memory rather than on disk.
    val report = FileEditorManager.getInstance(project).openFiles.single() as LightVirtualFile
    assertEquals("lldb-health-report.txt", report.name)
    // Paths are shown relative to the common root; PYTHONHOME is the root itself, shown as ".",
    // and missing pieces read "not found".
    assertEquals(
      """
      Common Root: $lldb

      lldb-dap:              bin/lldb-dap
      PYTHONHOME:            .
      PYTHONPATH:            not found
      start_lldb_server.sh:  not found
      arm64-v8a/lldb-server: android/arm64-v8a/lldb-server
      armeabi/lldb-server:   not found
      x86_64/lldb-server:    not found
      x86/lldb-server:       not found
      riscv64/lldb-server:   not found

      """.trimIndent(),
      report.content.toString(),
    )
  }
}
