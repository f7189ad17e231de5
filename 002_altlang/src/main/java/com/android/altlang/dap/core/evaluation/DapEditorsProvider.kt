package com.android.altlang.dap.core.evaluation

import com.android.altlang.dap.core.language.DapLanguageProfile
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.evaluation.EvaluationMode
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider

/**
 * Expression editors (evaluate dialog, watches, breakpoint conditions) in the language the
 * [profile] evaluates, plain text without one. Each document made is handed to [decorate].
 */
class DapEditorsProvider(
    private val profile: DapLanguageProfile?,
    private val decorate: (Document) -> Unit = {},
) : XDebuggerEditorsProvider() {

    override fun getFileType(): FileType = profile?.evaluatorLanguage()?.associatedFileType ?: PlainTextFileType.INSTANCE

    override fun createDocument(
        project: Project,
        expression: XExpression,
        sourcePosition: XSourcePosition?,
        mode: EvaluationMode,
    ): Document = DocumentImpl(expression.expression).also(decorate)
}
