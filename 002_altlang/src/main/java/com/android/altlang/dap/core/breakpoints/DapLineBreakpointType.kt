package com.android.altlang.dap.core.breakpoints

import com.android.altlang.dap.core.evaluation.DapEditorsProvider
import com.android.altlang.dap.core.language.DapLanguageProfile
import com.android.altlang.dap.core.run.getDapRegistry
import com.android.altlang.dap.core.session.DapDebugProcess
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.breakpoints.ui.XBreakpointCustomPropertiesPanel
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises
import javax.swing.Icon

/**
 * A breakpoint is placeable wherever a registered [DapLanguageProfile] recognises the file,
 * unless a host line-breakpoint handler already gets it.
 */
class DapLineBreakpointType :
  XLineBreakpointType<DapBreakpointProperties>(ID, DISPLAY_NAME) {

  override fun canPutAt(file: VirtualFile, line: Int, project: Project): Boolean {
    // No registered profile recognises the file, so no DAP breakpoint can go here.
    if (getDapRegistry().profiles().none { it.isDebuggable(file) }) return false
    // Defer to any host type that accepts the line, so a line claimed by a host handler gets no
    // DAP breakpoint.
    return hostLineBreakpointTypes().none { it.canPutAt(file, line, project) }
  }

  override fun createBreakpointProperties(
    file: VirtualFile,
    line: Int,
  ): DapBreakpointProperties = DapBreakpointProperties()

  override fun createProperties(): DapBreakpointProperties = DapBreakpointProperties()

  override fun getEditorsProvider(
    breakpoint: XLineBreakpoint<DapBreakpointProperties>,
    project: Project,
  ): XDebuggerEditorsProvider =
    DapEditorsProvider(breakpoint.sourcePosition?.file?.let { getDapRegistry().profileForFile(it) })

  override fun createCustomRightPropertiesPanel(
    project: Project
  ): XBreakpointCustomPropertiesPanel<XLineBreakpoint<DapBreakpointProperties>>? {
    val panels =
      DapLineBreakpointPanelContributor.EP_NAME.extensionList.map { contributor ->
        contributor.createPanel(project)
      }
    // No contributors means no panel; a single one is used as is, and only several are wrapped in
    // a composite.
    return when (panels.size) {
      0 -> null
      1 -> panels.single()
      else -> CompositeLineBreakpointPanel(panels)
    }
  }

  // ---- inline column highlight of the hovered/selected breakpoint ----

  override fun getHighlightRange(
    breakpoint: XLineBreakpoint<DapBreakpointProperties>
  ): TextRange? {
    // A null column is a whole-line breakpoint, which gets no inline highlight.
    val column = breakpoint.properties?.column ?: return null
    val file = breakpoint.sourcePosition?.file ?: return null
    return columnRange(file, breakpoint.line, column)
  }

  // ---- multi-breakpoint-per-line variants (the gutter popup) ----

  override fun computeVariantsAsync(
    project: Project,
    position: XSourcePosition,
  ): Promise<List<XLineBreakpointVariant>> {
    val process = activeDapProcess(project, position.file)
    // Without a process that supports breakpoint locations there is nothing to ask, so the popup
    // gets no variants.
    if (process == null) return Promises.resolvedPromise(emptyList())
    val promise = AsyncPromise<List<XLineBreakpointVariant>>()
    // The error argument is not inspected; null columns still resolve the promise, with an empty
    // list, so the popup is not left waiting.
    process
      .breakpointLocationColumns(position.file, position.line)
      .whenComplete { columns, _ ->
        promise.setResult(
          // Only worth offering choices when the line has more than one potential site.
          if (columns != null && columns.size >= 2) {
            columns.map { ColumnVariant(position, it) }
          } else {
            emptyList()
          }
        )
      }
    return promise
  }

  private fun activeDapProcess(project: Project, file: VirtualFile): DapDebugProcess? =
    DapDebugProcess.findForFileInProject(file, project).firstOrNull { it.supportsBreakpointLocations() }

  // ---- column helpers ----

  /**
   * The one-char, end-of-line-clamped range for breakpoint column [column] (0-based) on
   * [line], or a zero-width range on an empty line, or null when the file has no document
   * or the line is out of range. Shared by the inline [getHighlightRange] and the gutter
   * popup's [ColumnVariant].
   */
  private fun columnRange(file: VirtualFile, line: Int, column: Int): TextRange? =
    ReadAction.computeBlocking<TextRange?, RuntimeException> {
      val document = FileDocumentManager.getInstance().getDocument(file) ?: return@computeBlocking null
      // A stale position may name a line the document no longer has; it gets null rather than
      // offsets.
      if (line !in 0 until document.lineCount) return@computeBlocking null
      val lineStart = document.getLineStartOffset(line)
      val lineEnd = document.getLineEndOffset(line)
      // Clamping keeps the column on its line: lineStart 10, lineEnd 14, column 7 gives offset 14,
      // the end-of-line case, so TextRange(13, 14). A negative column clamps to 10.
      val offset = (lineStart + column).coerceIn(lineStart, lineEnd)
      when {
        // Mid-line: cover the character at the column.
        offset < lineEnd -> TextRange(offset, offset + 1)
        // End-of-line column: cover the last character (skipping the line separator).
        offset > lineStart -> TextRange(offset - 1, offset)
        // Empty line: a zero-width range at the EOL.
        else -> TextRange(offset, offset)
      }
    }

  /** One column-targeted breakpoint offered in the gutter popup for a multi-site line. */
  private inner class ColumnVariant(
    private val position: XSourcePosition,
    private val column: Int,
  ) : XLineBreakpointVariant(this@DapLineBreakpointType) {

    /**
     * Columns are 0-based but shown 1-based: column 0 reads as "Column 1".
     */
    override fun getText(): String = "Column ${column + 1}"

    override fun getIcon(): Icon = AllIcons.Debugger.Db_set_breakpoint

    override fun getHighlightRange(): TextRange? = columnRange(position.file, position.line, column)

    /**
     * The stored column is what getHighlightRange later reads for the placed breakpoint.
     */
    override fun createProperties(): DapBreakpointProperties =
      DapBreakpointProperties().also { it.column = column }
  }

  private companion object {
    private const val ID = "dap-line"

    private const val DISPLAY_NAME = "DAP Line Breakpoint"
  }
}
