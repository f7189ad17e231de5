/*
 * Checks LldbCommandLine's shell-like tokenizer against its quoting helpers, its command-table
 * lookup, and LldbCommands' builders, by parsing each built command back with recognize. The round
 * trips are the core: anything quoted by quote, or by quoteForRawCommand followed by
 * preprocessRawCommand, must tokenize back to itself.
 */
package com.android.altlang.dap.lldbkit

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** lldb command lines: tokens, quoting round trips, command paths, and the typed commands recognised back. */
class LldbCommandLineTest {
  /**
   * Hard cases: spaces, both quote kinds, a backslash, a backtick, an empty string, and a
   * backslash before a double quote.
   */
  private val awkward = listOf("plain", "two words", "say \"hi\"", "back\\slash", "tick`s", "it's", "", "\\\"")

  @Test
  fun `quoted arguments tokenize back to themselves, in normal and raw commands`() {
    // Outer whitespace is dropped, single quotes group words, and inside double quotes a backslash
    // escapes the quote.
    assertEquals(listOf("settings", "set", "a", "b c", "d\"e"), LldbCommandLine.tokenize("  settings set a 'b c' \"d\\\"e\"  "))
    // As in a shell, quoted and unquoted pieces that touch join into one token.
    assertEquals(listOf("ab cd"), LldbCommandLine.tokenize("a\"b c\"d"))
    assertEquals(emptyList<String>(), LldbCommandLine.tokenize("   "))
    assertEquals(awkward, LldbCommandLine.tokenize(awkward.joinToString(" ") { LldbCommandLine.quote(it) }))
    val raw = "expr -- " + awkward.joinToString(" ") { LldbCommandLine.quoteForRawCommand(it) }
    // preprocessRawCommand must turn raw-quoted arguments back into text that tokenize reads as
    // the originals.
    assertEquals(listOf("expr", "--") + awkward, LldbCommandLine.tokenize(LldbCommandLine.preprocessRawCommand(raw)))
    // Only the backtick gets a backslash in front of it.
    assertEquals("x\\`y", LldbCommandLine.escapeForRawCommand("x`y"))
  }

  @Test
  fun `commands resolve through aliases, unique prefixes and sub-commands`() {
    // Yields null when the command does not resolve.
    fun path(command: String) = LldbCommandLine.resolveCommand(command)?.path
    // br is an alias and s a unique prefix of set within breakpoint; the arguments after it are
    // not part of the path.
    assertEquals(listOf("breakpoint", "set"), path("br s -n main"))
    // mod abbreviates modules, and lookup continues through two more sub-command levels.
    assertEquals(listOf("target", "modules", "search-paths", "add"), path("target mod search-paths a /a /b"))
    assertEquals(listOf("settings", "set"), path("set se x 1"))
    // The last field holds the argument text left after the path.
    assertEquals(LldbCommandLine.ResolvedCommand(listOf("settings", "set"), true, "x 1"), LldbCommandLine.resolveCommand("settings set x 1"))
    // A comment line resolves to nothing.
    assertNull(LldbCommandLine.resolveCommand("  # a comment"))
    assertNull(path("nosuchcommand x"))
    assertTrue(LldbCommandLine.isRawCommand("nosuchcommand x"), "unknown commands are raw")
    // p takes its argument as raw text.
    assertTrue(LldbCommandLine.isRawCommand("p x"))
    assertFalse(LldbCommandLine.isRawCommand("platform select remote-linux"))
    assertFalse(LldbCommandLine.isRawCommand(""))
  }

  @Test
  fun `typed settings and target commands are recognised back`() {
    val dirs = listOf(Path.of("/sym"), Path.of("/my symbols"))
    // The cast fails the test unless recognize returns a Setting.
    fun setting(command: String?) = LldbCommands.recognize(command!!) as LldbCommand.Setting
    assertEquals(LldbCommand.Setting("set", "target.debug-file-search-paths", listOf("/sym", "/my symbols")),
      setting(LldbCommands.globalDebugFileSearchPaths(dirs)))
    assertEquals(listOf("/sym", "/my symbols"), setting(LldbCommands.debugFileSearchPaths(dirs.map { it.toString() })).operands)
    assertEquals(LldbCommand.Setting("append", "target.exec-search-paths", listOf("/sym", "/my symbols")),
      setting(LldbCommands.appendExecSearchPaths(dirs + dirs)))
    // An empty value still yields B=.
    assertEquals(listOf("A=two words", "B="), setting(LldbCommands.targetEnvVars(mapOf("A" to "two words", "B" to ""))).operands)
    // Values that begin or end with a quote are option-string quoted as well (see LldbSettingsTest).
    val runArgs = listOf("-v", "two words", "a\"b", "back\\slash", "tick`s", "")
    // The hard run arguments survive building and recognising unchanged.
    assertEquals(runArgs, setting(LldbCommands.targetRunArgs(runArgs)).operands)
    // The duplicate pair collapses to one, and operands flatten the pairs.
    assertEquals(listOf("/b", "/s"), setting(LldbCommands.globalSourceMap(listOf("/b" to "/s", "/b" to "/s"))).operands)
    assertEquals(LldbCommand.Setting("clear", "target.object-map", emptyList()), setting(LldbCommands.clear("target.object-map")))
    assertEquals(LldbCommand.TargetModulesSearchPathsAdd(listOf("/system/lib" to "/out/lib")),
      LldbCommands.recognize(LldbCommands.moduleSearchPaths(listOf("/system/lib" to Path.of("/out/lib"))).single()))
    // An empty list builds no command at all.
    assertNull(LldbCommands.globalExecSearchPaths(emptyList()))
    // The android name maps to remote-android, and the sysroot with a space survives quoting.
    assertEquals(LldbCommand.PlatformSelect("remote-android", "/a b", false),
      LldbCommands.recognize(LldbRemotePlatform.selectCommand("android", "/a b")))
    // The -v option and its value are skipped, and no sysroot is given.
    assertEquals(LldbCommand.PlatformSelect("remote-linux", null, true), LldbCommands.recognize("platform select -v 5 remote-linux"))
    // The -s value is not counted among the symbol files.
    assertEquals(LldbCommand.SymbolsAdd(listOf("/x.debug")), LldbCommands.recognize("target symbols add -s /a.out /x.debug"))
    assertEquals(LldbCommand.Opaque, LldbCommands.recognize("command script import /x.py"))
    assertEquals(LldbCommand.PlatformConnect, LldbCommands.recognize("platform connect connect://h:1"))
    // Unlike script import, a settings show gives null instead of Opaque.
    assertNull(LldbCommands.recognize("settings show target.env-vars"))
  }
}
