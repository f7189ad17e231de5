package com.android.altlang.languages.optionalfiletype

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.ExtensionFileNameMatcher
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.util.application

/**
 * A startup activity that registers optional file types if they have no conflicting claims.
 * If a file type is already claimed, the optional file type will not be associated and a warning
 * will be logged.
 */
class OptionalFileTypeRegistrar : ProjectActivity {
    /**
     * This runs every time a project opens, so any extension already associated is filtered out
     * below to avoid repeating the association.
     */
    override suspend fun execute(project: Project) {
        val fileTypeManager = FileTypeManager.getInstance()
        val safeRegistrations = mutableListOf<Pair<FileType, List<String>>>()

        for (ep in OptionalFileTypeEP.EP_NAME.extensions) {
            val claimingFileType = ep.findClaimingFileType()
            if (claimingFileType == null) {
                val fileType = ep.instance()
                // If every extension already maps to this type, nothing is queued for this entry.
                val extensionsToAssociate = ep.extensionsList.filter { fileTypeManager.getFileTypeByExtension(it) != fileType }

                if (extensionsToAssociate.isNotEmpty()) {
                    safeRegistrations.add(fileType to extensionsToAssociate)
                }
            } else {
                // A conflict only logs a warning. The entry is skipped and the other entries are
                // still processed.
                val pluginDesc = getCompetingPluginDescription(claimingFileType)
                Logger.getInstance(OptionalFileTypeRegistrar::class.java).warn(
                    "Optional file type '${ep.name}' " +
                        "was not registered because extensions are already claimed " +
                        "by '${claimingFileType.name}' " +
                        "in $pluginDesc",
                )
            }
        }

        // Associate the collected extensions later, inside a write action.
        if (safeRegistrations.isNotEmpty()) {
            // Changing file type associations requires a write action, which is run later on the
            // event thread and not inside this suspend function.
            application.invokeLater {
                application.runWriteAction {
                    safeRegistrations.forEach { (fileType, extensions) ->
                        extensions.forEach { ext ->
                            fileTypeManager.associate(fileType, ExtensionFileNameMatcher(ext))
                        }
                    }
                }
            }
        }
    }
}
