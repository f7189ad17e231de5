package com.android.altlang.dap.core.frames

import com.android.altlang.dap.core.DapBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.editor.markup.GutterDraggableObject
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.vfs.VirtualFile

import javax.swing.Icon

/**
 * Gutter marker for the current execution line. When a [setNextStatement] handler is given, the
 * arrow can be dragged to another line to set the next statement; without one it is a plain, inert
 * marker. [equals] compares the handler by identity.
 */
class DapExecutionLineGutterRenderer(
    /**
     * Invoked when the arrow is dropped on `file:line`, returning whether the move was accepted,
     * or null when the marker should be inert.
     */
    private val setNextStatement: ((file: VirtualFile, line: Int) -> Boolean)? = null,
) : GutterIconRenderer() {

    override fun getIcon(): Icon = AllIcons.Debugger.NextStatement

    /**
     * The tooltip invites dragging, so it is shown only when a handler exists; an inert marker has
     * no tooltip.
     */
    override fun getTooltipText(): String? =
        DapBundle.message("dap.execution.gutter.drag.tooltip").takeIf { setNextStatement != null }

    override fun getDraggableObject(): GutterDraggableObject? {
        // No handler means no draggable object, so the arrow cannot be moved.
        val handler = setNextStatement ?: return null
        // The handler's result is returned as the drop result, so a rejected move reports failure.
        return GutterDraggableObject { line, file, _ ->
            handler(file!!, line)
        }
    }

    /**
     * Two inert markers always compare equal, and markers sharing one handler instance compare
     * equal.
     */
    override fun equals(other: Any?): Boolean =
        other is DapExecutionLineGutterRenderer &&
            other.setNextStatement === setNextStatement

    /**
     * Inert markers all hash to the icon's hash, which matches equals treating them as equal.
     */
    override fun hashCode(): Int = setNextStatement?.hashCode() ?: icon.hashCode()
}
