/*
 * Tests LldbRemotePlatform and LldbDefaultsConfigFactory, which turn an execution platform and
 * facts about a device or host into lists of lldb commands: init, pre-run, launch and post-run.
 * Where only the resulting setting matters, assertions parse the commands back through
 * LldbSettings.parse or LldbCommands.recognize instead of matching text. Order is checked where it
 * matters: platform select and connect come first, and the user's commands come last. Policies
 * chosen by host OS, ABI, API level and JNI mode add or leave out specific commands.
 */
package com.android.altlang.lldb

import com.android.altlang.dap.core.adapter.DapDebugServerUrl
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapHostPort
import com.android.altlang.dap.lldbkit.LldbCommand
import com.android.altlang.dap.lldbkit.LldbCommands
import com.android.altlang.dap.lldbkit.LldbRemotePlatform
import com.android.altlang.dap.lldbkit.LldbSettings
import com.android.sdklib.devices.Abi
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** lldb's remote platform commands and the device-attach, device-launch and host-launch configurations with their policies. */
class LldbDefaultsConfigFactoryTest {
  @Test
  fun `remote platform commands select the os's platform and connect to its debug server`() {
    assertEquals(listOf("platform select --sysroot \"/s r\" remote-android", "platform connect connect://h:5039"),
      LldbRemotePlatform.commands(DapExecutionPlatform.Device("d", "adb", "android", "arm64", DapHostPort("h", 5039)), "/s r"))
    // For the fuchsia OS, the gdb-server platform is selected with no sysroot, and a URL debug
    // server is passed through unchanged.
    assertEquals(listOf("platform select remote-gdb-server", "platform connect unix-abstract-connect:///x"),
      LldbRemotePlatform.commands(DapExecutionPlatform.Device("d", "adb", "fuchsia", "x", DapDebugServerUrl("unix-abstract-connect:///x"))))
    assertNull(LldbRemotePlatform.commands(DapExecutionPlatform.Device("d", "adb", "android", "arm64")), "no debug server yet")
    // The local host needs no remote platform, so no commands are returned.
    assertNull(LldbRemotePlatform.commands(DapExecutionPlatform.localHost()))
    // A blank sysroot leaves out the --sysroot option, and the OS name is appended to "remote-".
    assertEquals("platform select remote-linux", LldbRemotePlatform.selectCommand("linux", " "))
  }

  @Test
  fun `device attach connects first, then sets up ART signals, search paths and logs`() {
    // Every option is set at once, so each policy's command can be found in a single
    // configuration.
    val config = LldbDefaultsConfigFactory.createDeviceAttachDefaults(
      abi = Abi.X86, deviceApiLevel = 27, isArtJni = true, sysroot = Path.of("/sysroot"),
      debugFileSearchPaths = listOf(Path.of("/sym")), sourceMappings = mapOf("/b" to "/src"),
      moduleSearchPaths = mapOf("/system/lib" to Path.of("/out/lib")), socketUrl = "connect://localhost:5039",
      jstringReaderPath = Path.of("/tools/jstring_reader.py"), customStartupCommands = listOf("breakpoint set -n main"),
      attachPerformanceLogging = true, customHostTargetLogPath = Path.of("/logs/host.log"), isWindows = true,
    )
    // The first two init commands must select the platform and then connect, in that order.
    assertEquals(listOf("platform select --sysroot \"/sysroot\" remote-android", "platform connect connect://localhost:5039"),
      config.initCommands.take(2))
    assertTrue("settings set use-source-cache false" in config.initCommands, "Windows host policy")
    // The device API level passed in appears in the jstring reader's registration call.
    assertTrue("script jstring_reader.register(27, False)" in config.initCommands)
    // Init and pre-run commands are parsed together, so settings from either list are read.
    val settings = LldbSettings.parse(config.initCommands + config.preRunCommands)
    assertEquals(listOf("/sym"), settings.debugFileSearchPaths)
    // The source map is read back as a flat list of from and to entries.
    assertEquals(listOf("/b", "/src"), settings.list(LldbSettings.SOURCE_MAP))
    assertTrue("process handle SIGSEGV -n true -p true -s true" in config.preRunCommands, "before Android 9 SIGSEGV stops")
    // At this API level, only the plain SIGSEGV handling is expected, not the ART fault variant.
    assertFalse(config.preRunCommands.any { "art_sigsegv_fault" in it })
    assertTrue("type category disable \"JNI types\"" in config.preRunCommands, "x86 policy")
    // recognize parses the module search-path command back into its from and to pairs, so the
    // exact quoting does not matter.
    assertTrue(config.preRunCommands.any { LldbCommands.recognize(it) == LldbCommand.TargetModulesSearchPathsAdd(listOf("/system/lib" to "/out/lib")) })
    // The third pre-run command from the end enables logging.
    assertTrue(config.preRunCommands.takeLast(3)[0].startsWith("log enable"))
    assertEquals("breakpoint set -n main", config.preRunCommands.last(), "the user's commands come last")
    assertEquals(Path.of("/logs/host.log"), config.performanceLogPaths!!.hostTargetLogPath)
    assertTrue("type format add --format boolean jboolean" in config.postRunCommands)
    // The step-avoid command must open the post-run list.
    assertTrue(config.postRunCommands.first() == LldbDefaultsConfigFactory.STEP_AVOID_REGEXP_COMMAND)
    // ART JNI mode at API level 19 is rejected when the defaults are created, with every other
    // argument left at its default.
    assertThrows<IllegalArgumentException> { LldbDefaultsConfigFactory.createDeviceAttachDefaults(isArtJni = true, deviceApiLevel = 19) }
  }

  @Test
  fun `device launch targets the device path with macros, host launch needs no platform`() {
    val device = LldbDefaultsConfigFactory.createDeviceLaunchDefaults(
      abi = Abi.ARM64_V8A, program = Path.of("/out/hello"), remoteBinaryPath = "/data/local/tmp/hello",
      programArgs = listOf("two words"), environmentVariables = mapOf("A" to "1"), useMacroVariables = true,
      rustVisualizerPaths = listOf(Path.of("/rust/lldb_lookup.py"), Path.of("/rust/lldb_commands")),
    )
    // With useMacroVariables on, the connect URL is the macro placeholder instead of a real
    // socket.
    assertEquals("platform connect $MACRO_SOCKET_URL", device.initCommands[1])
    // The Python visualizer file is imported as a script, while the other file is sourced as a
    // command file.
    assertTrue(device.initCommands.containsAll(listOf("command script import \"/rust/lldb_lookup.py\"", "command source -s 0 \"/rust/lldb_commands\"")))
    // The unsupported-language warnings setting must appear exactly once.
    assertEquals(1, device.initCommands.count { it == "settings set target.process.unsupported-language-warnings false" })
    // The target is created from the local program, with the device path given through -r.
    assertEquals("target create -d -r \"/data/local/tmp/hello\" \"/out/hello\"", device.launchCommands.first())
    val launched = LldbSettings.parse(device.launchCommands)
    // An argument containing a space stays one element after parsing.
    assertEquals(listOf("two words"), launched.list(LldbSettings.RUN_ARGS))
    assertEquals(listOf("A=1"), launched.list(LldbSettings.ENV_VARS))
    assertTrue("type format add -f c-string \"signed char *\"" in device.postRunCommands, "ARM policy")
    assertTrue(device.initCommands.any { it.startsWith("settings set target.object-map") }, "linker stops bypassed")

    // The host launch selects no platform, so no init command starts with "platform".
    val host = LldbDefaultsConfigFactory.createHostLaunchDefaults(program = Path.of("/out/hello"), programArgs = listOf("x"), isWindows = false)
    assertFalse(host.initCommands.any { it.startsWith("platform") })
    assertEquals(emptyList<String>(), host.launchCommands)
    // For the host, arguments go in programArgs rather than in launch commands.
    assertEquals(listOf("x"), host.programArgs)
  }
}
