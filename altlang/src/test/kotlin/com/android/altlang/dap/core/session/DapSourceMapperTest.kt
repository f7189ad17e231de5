/*
 * Checks how DapSourceMapper converts positions between the IDE, which counts from 0 and uses its
 * own paths, and the adapter, which counts from 1 and uses remapped paths. It also checks that
 * SourceBreakpointMapper adds a column, a condition or a log message only once the adapter's
 * capabilities are known and include the related support.
 */
package com.android.altlang.dap.core.session

import com.android.altlang.dap.core.breakpoints.DapBreakpointProperties
import com.android.altlang.dap.core.breakpoints.DapBreakpointSync
import com.android.altlang.dap.core.breakpoints.DapLineBreakpointType
import com.android.altlang.dap.core.breakpoints.SourceBreakpointMapper
import com.android.altlang.dap.core.client.DapCapabilities
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.testFramework.LightVirtualFile
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.impl.XDebuggerManagerImpl
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.Source
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Positions between the IDE (0-based, its paths) and the adapter (1-based, its paths). */
class DapSourceMapperTest {
  @TempDir
  lateinit var temp: Path

  @Test
  fun `lines, columns and paths go to the adapter and back, adapter-only sources by their reference`() = runBlocking {
    val ide = Files.createDirectories(temp.resolve("ide"))
    val file = LocalFileSystem.getInstance().findFileByPath(Files.writeString(ide.resolve("a.c"), "int a;\nint b;\n").toString())!!
    // The IDE's "ide" directory corresponds to "/build/src" on the adapter's side.
    val mapper = DapSourceMapper(DapPathRemap(listOf(ide.toString() to "/build/src")))
    assertEquals(1 to 5, mapper.toDapLine(0) to mapper.toDapColumn(4))
    // A missing line and a column of 0 both map to 0, not to -1.
    assertEquals(0 to 0, mapper.fromDapLine(null) to mapper.fromDapColumn(0))
    assertEquals("/build/src/a.c", mapper.toDapSource(file).path)
    val position = mapper.toSourcePosition(Source().apply { path = "/build/src/a.c" }, dapLine = 2, dapColumn = 5)!!
    assertEquals(file to 1, position.file to position.line)
    assertEquals(11, position.offset)
    // A path outside every remap that has no local file gives null.
    assertNull(mapper.resolve(Source().apply { path = "/elsewhere/a.c" }))
    // A file fetched from the adapter carries its source reference in DAP_SOURCE_REFERENCE_KEY.
    val fetched = LightVirtualFile("gen.c", "x").apply { putUserData(DAP_SOURCE_REFERENCE_KEY, 42) }
    // Such a file goes back to the adapter by reference 42 alone, with no path.
    assertEquals(42 to null, mapper.toDapSource(fetched).let { it.sourceReference to it.path })
  }

  @Test
  fun `columns, conditions and log messages are sent only where the adapter supports them`() {
    val breakpoint = XDebuggerManagerImpl(null).breakpointManager
      .addLineBreakpoint(DapLineBreakpointType(), "file:///a.c", 9, DapBreakpointProperties().apply { column = 4 })
    breakpoint.conditionExpression = XDebuggerUtil.getInstance().createExpression("n > 1")
    breakpoint.logExpressionObject = XDebuggerUtil.getInstance().createExpression("n={n}")
    // The mapper reads capabilities through the lambda on each build, so changing this variable
    // affects the next call.
    var capabilities: DapCapabilities? = null
    val mapper = SourceBreakpointMapper(DapSourceMapper(DapPathRemap()), { capabilities }, DapBreakpointSync::decorateConditionAndLog)
    mapper.buildSourceBreakpoint(breakpoint).let {
      // Before any capabilities are known only the line is sent.
      assertEquals(listOf(10, null, null, null), listOf(it.line, it.column, it.condition, it.logMessage))
    }
    capabilities = DapCapabilities(Capabilities().apply {
      supportsBreakpointLocationsRequest = true
      supportsConditionalBreakpoints = true
      supportsLogPoints = true
    })
    // With these three flags the column, the condition and the log message are all sent.
    mapper.buildSourceBreakpoint(breakpoint).let {
      assertEquals(listOf(10, 5, "n > 1", "n={n}"), listOf(it.line, it.column, it.condition, it.logMessage))
    }
  }
}
