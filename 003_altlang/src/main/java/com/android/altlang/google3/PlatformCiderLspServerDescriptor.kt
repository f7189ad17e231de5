/*
 * Describes the project-wide language server client: which files it serves, what URI each file is
 * sent under, how the server process is launched and which customization applies. The command line
 * comes from the application service CiderLspBinaryProvider, so replacing that service changes the
 * binary and its arguments.
 */
package com.android.altlang.google3

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.ProjectWideLspClientDescriptor
import com.intellij.platform.lsp.api.customization.LspCustomization

class PlatformCiderLspServerDescriptor(
    project: Project,
    presentableName: String
) : ProjectWideLspClientDescriptor(project, presentableName) {
    override fun isSupportedFile(file: VirtualFile): Boolean {
        return matchGoogle3Document(file, project)
    }

    override fun getFileUri(file: VirtualFile): String {
        // The first path any provider maps this file to, if any.
        val google3File =
            EP_NAME.extensionList.firstNotNullOfOrNull {
                it.getGoogle3Path(file, project)
            }
        return google3File?.toUri()?.toString() ?: super.getFileUri(file)
    }

    override fun createCommandLine(): GeneralCommandLine {
        val serviceClass = CiderLspBinaryProvider::class.java
        val binaryProvider: CiderLspBinaryProvider? =
            ApplicationManager.getApplication().getService(serviceClass)
        // A missing service throws, with the class loader and client id in the message to help
        // trace how the plugin was loaded.
        if (binaryProvider == null) {
            throw RuntimeException(
                "Cannot find service ${serviceClass.name} (classloader=${serviceClass.classLoader}, client=${ClientId.currentOrNull})"
            )
        }

        return binaryProvider.createCommandLine()
    }

    override val lspCustomization: LspCustomization = CiderLspCustomization()
}
