/*
 * Checks LldbSettings.parse and LldbSymbolLocator. parse replays lldb startup commands over an
 * environment map to produce typed settings. LldbSymbolLocator records every place it probes for
 * an image's symbols. FakeHost stands in for the file system: a path is a file if it is a key of
 * images, has the identity mapped to it, and is a directory only if dirs lists it. steps flattens
 * a resolution into one string per step, so a test can compare the whole probe order at once.
 */
package com.android.altlang.dap.lldbkit

import com.android.altlang.dap.adapterkit.image.NativeImageIdentity
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.symbols.DapImageRef
import com.android.altlang.dap.core.symbols.DapSymbolStep
import com.android.altlang.dap.core.symbols.DapSymbolStep.Outcome
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Settings replayed from startup commands and DEBUGINFOD_URLS, and the order in which the locator looks for symbols. */
class LldbSettingsTest {
  @Test
  fun `later commands win over earlier ones and over the environment`() {
    val settings = LldbSettings.parse(
      listOf(
        "settings set target.debug-file-search-paths /a /b",
        "settings append target.debug-file-search-paths /c",
        "settings remove target.debug-file-search-paths 0",
        "settings insert-before target.debug-file-search-paths 0 /first",
        "settings append plugin.symbol-locator.debuginfod.server-urls https://mine",
        "settings set -- target.run-args \"\\\" padded \\\"\" plain",
        "settings set symbols.enable-external-lookup off",
        "platform select --sysroot /sys remote-android",
        "platform select",
        "settings set platform.module-cache-directory /cache",
        "settings clear platform.module-cache-directory",
        "settings set symbols.enable-background-lookup true",
        "target symbols add /x.debug",
        "command source /more.lldb",
      ),
      mapOf("DEBUGINFOD_URLS" to "https://a  https://b"),
    )
    // Traced: set gives /a /b, append gives /a /b /c, remove 0 gives /b /c, and insert-before 0
    // gives /first /b /c.
    assertEquals(listOf("/first", "/b", "/c"), settings.debugFileSearchPaths)
    // The environment URLs, split on runs of whitespace, come before the appended one.
    assertEquals(listOf("https://a", "https://b", "https://mine"), settings.debuginfodUrls)
    // Escaped quotes around the padding keep its spaces, and the final value has no quotes.
    assertEquals(listOf(" padded ", "plain"), settings.list(LldbSettings.RUN_ARGS))
    // off reads as false.
    assertFalse(settings.enableExternalLookup)
    // A bare platform select leaves the earlier selection in place.
    assertEquals("remote-android" to "/sys", settings.platformName to settings.sysroot)
    // clear returns to the default rather than to /cache.
    assertEquals(LldbSettings.DEFAULT_MODULE_CACHE_DIRECTORY, settings.moduleCacheDirectory)
    // Background lookup switched on shows up as the background download mode.
    assertEquals("background", settings.autoDownload)
    assertEquals(listOf("/x.debug"), settings.symbolFiles)
    assertEquals(listOf("command source /more.lldb"), settings.opaqueCommands)
    // A set, unlike an append, replaces the environment URLs.
    assertEquals(listOf("https://mine"), LldbSettings.parse(listOf("settings set plugin.symbol-locator.debuginfod.server-urls https://mine"),
      mapOf("DEBUGINFOD_URLS" to "https://a")).debuginfodUrls)
  }

  /** A machine whose files are the keys of [images] (null: a file that is no image) and the folders of [dirs]. */
  private class FakeHost(val images: Map<String, NativeImageIdentity?>, val dirs: Set<String>) : LldbHost {
    override val isWindows = false
    override val isMacOs = false
    override val homeDirectory: Path = Path.of("/home/me")
    override val workingDirectory: Path = Path.of("/work")
    override fun isDirectory(path: Path) = path.toString() in dirs
    override fun isRegularFile(path: Path) = path.toString() in images
    /**
     * Paths compare by equality only; there are no links.
     */
    override fun isSameFile(first: Path, second: Path) = first == second
    /**
     * Null both for a file that is no image and for an unknown path.
     */
    override fun identity(path: Path) = images[path.toString()]
  }

  /**
   * An ELF identity with a single id.
   */
  private fun identity(id: String, debugLink: String? = null, debugInfo: Boolean = false) =
    NativeImageIdentity(NativeImageIdentity.Format.ELF, listOf(id), debugLink, debugInfo)

  private fun steps(settings: LldbSettings, host: FakeHost, image: DapImageRef) =
    LldbSymbolLocator(settings, host).resolve(image).steps.map {
      when (it) {
        is DapSymbolStep.Probed -> "${it.outcome} ${it.candidate}"
        is DapSymbolStep.External -> "EXTERNAL ${it.source}"
      }
    }

  /**
   * Traced for /out/app with build id abcdef and debug link app.debug: the object itself first,
   * then debuginfod because DEBUGINFOD_URLS is set. Then each search directory in turn, and the
   * image's own directory /out last.
   */
  @Test
  fun `the locator probes the object, then debug directories by build id and debug link, in lldb's order`() {
    val host = FakeHost(
      mapOf(
        "/out/app" to identity("abcdef", debugLink = "app.debug"),
        "/sym/.build-id/ab/cdef.debug" to identity("999999"),
        "/sym/app.debug" to null,
        "/out/.debug/app.debug" to identity("abcdef", debugInfo = true),
      ),
      setOf("/sym", "/out", "/work"),
    )
    val settings = LldbSettings.parse(listOf("settings set target.debug-file-search-paths /sym /missing ~/sym"), mapOf("DEBUGINFOD_URLS" to "https://d"))
    // Build-id paths split the id after two characters, and the image's folder is appended under a
    // search directory. /missing and the expanded ~/sym are not directories, so each is one
    // MISSING step. Probing goes on after a FOUND.
    assertEquals(
      listOf(
        "FOUND /out/app",
        "EXTERNAL plugin.symbol-locator.debuginfod.server-urls",
        "ID_MISMATCH /sym/.build-id/ab/cdef.debug", "NOT_AN_IMAGE /sym/app.debug", "MISSING /sym/.debug/app.debug",
        "MISSING /sym/out/app.debug",
        "MISSING /missing", "MISSING /home/me/sym",
        "MISSING /out/.build-id/ab/cdef.debug", "MISSING /out/app.debug", "FOUND /out/.debug/app.debug",
      ),
      steps(settings, host, DapImageRef("/out/app", "abcdef")),
    )
    // The upper-case build id still matches abcdef.
    val resolution = LldbSymbolLocator(settings, host).resolve(DapImageRef("/out/app", "ABCDEF"))
    assertEquals(Path.of("/out/.debug/app.debug"), resolution.symbolFile)
    assertTrue(resolution.hasSymbols)
    assertFalse(resolution.exact, "debuginfod answers outside the probed files")
  }

  @Test
  fun `an image reported without a build id is matched by its object file's`() {
    val host = FakeHost(
      mapOf("/out/app" to identity("abcdef", debugLink = "app.debug"), "/sym/.build-id/ab/cdef.debug" to identity("abcdef"),
        "/sym/app.debug" to identity("999999")),
      setOf("/sym"),
    )
    val settings = LldbSettings.parse(listOf("settings set target.debug-file-search-paths /sym", "settings set symbols.enable-external-lookup false"))
    // The ref has no build id, so the object file's abcdef selects the build-id file, not the
    // debug-link file with id 999999. External lookup is off.
    assertEquals(Path.of("/sym/.build-id/ab/cdef.debug"), LldbSymbolLocator(settings, host).resolve(DapImageRef("/out/app", null)).symbolFile)
  }

  @Test
  fun `a device image is looked up under the sysroot, exec search paths and the module cache`() {
    val host = FakeHost(mapOf("/cache/remote-android/.cache/abcd/libc.so" to identity("abcd", debugInfo = true)), setOf())
    val settings = LldbSettings.parse(listOf(
      "platform select --sysroot /sysroot remote-android", "settings set target.exec-search-paths /exec",
      "settings set platform.module-cache-directory /cache", "settings set symbols.enable-external-lookup false",
    ))
    val device = DapExecutionPlatform.Device("serial", "adb", "android", "arm64")
    // For a device image the order is sysroot plus path, the path itself, exec dir plus file name,
    // then the module cache. The cache path holds the platform name and the id in lower case.
    assertEquals(
      listOf("MISSING /sysroot/system/lib64/libc.so", "MISSING /system/lib64/libc.so", "MISSING /exec/libc.so",
        "FOUND /cache/remote-android/.cache/abcd/libc.so", "MISSING /cache/remote-android/.cache/abcd"),
      steps(settings, host, DapImageRef("/system/lib64/libc.so", "ABCD", platform = device)),
    )
    // With no build id and no host copy of the object, nothing is found.
    assertNull(LldbSymbolLocator(settings, host).resolve(DapImageRef("/system/lib64/libm.so", null, platform = device)).symbolFile)
  }
}
