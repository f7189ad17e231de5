package com.android.altlang.languages.optionalfiletype

import com.intellij.ide.plugins.PluginManager
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application

/**
 * Returns true if this FileType is used as fallback for non-existing (unsupported) file types.
 */
fun FileType.isFallbackType(): Boolean {
  return this is UnknownFileType || this is PlainTextFileType
}

/**
 * Provides a description for a plugin that has taken ownership of a file type,
 * typically referred to as a "competing" plugin.
 *
 * This is done by finding the plugin that registered the specific [FileType] implementation.
 *
 * @param fileType The [FileType] instance for which to find the owning plugin.
 * @return A human-readable string describing the owning plugin, including its name and ID.
 *   Returns a default value of "Core Platform" if the plugin cannot be found.
 */
fun getCompetingPluginDescription(fileType: FileType): String {
    // A null lookup result means the class is not attributed to any plugin, so it is reported as
    // the core platform.
    val plugin = PluginManager.getPluginByClass(fileType.javaClass)
    return plugin?.run {
        "'$name' (${pluginId.idString})"
    } ?: "Core Platform"
}

/**
 * Determines if language services can be safely provided for the given file.
 *
 * This function acts as a gatekeeper for optional language features. It checks if a more
 * specific plugin has taken ownership (a "claim") of the file's type. If so, it prevents
 * the optional features from being provided to avoid conflicts.
 *
 * If a conflict is detected, it may trigger a one-time-per-session notification warning
 * to inform the user of the issue.
 *
 * @receiver The file to check.
 * @param providerName The name of the feature provider, used to identify
 *        the optional support in notifications.
 * @return `true` if it's safe to proceed with providing language services, `false` otherwise.
 */
fun VirtualFile.supportsLanguageServices(providerName: String): Boolean {
    val fileTypeManager = FileTypeManager.getInstance()
    // Files without an extension are always allowed, because every check below keys on the
    // extension alone.
    val extension = this.extension ?: return true
    // The type is resolved from the extension only, not from the file itself.
    val currentType = fileTypeManager.getFileTypeByExtension(extension)

    // If the file type is an OptionalLanguageFileType, services are supported by this type.
    if (currentType is OptionalLanguageFileType) {
        return true
    }

    // The match is exact and case-sensitive; if several EPs list the same extension, only the
    // first one is consulted.
    val ep = OptionalFileTypeEP.EP_NAME.extensions.firstOrNull { ep ->
        ep.extensionsList.any { it == extension }
    } ?: return true // No EP found for this extension.

    val claimingFileType = ep.findClaimingFileType()
    // A warning is shown only when the claiming type is the one currently registered, but the
    // return value below denies services whenever any claim exists.
    if (claimingFileType != null && currentType == claimingFileType) {
        // Another plugin owns this file type, so warn the user about it.
        val claimSettings = application.service<OptionalFileTypeClaims>()
        // EPs without a name share one default key, so they also share one warning state.
        val epName = ep.name ?: "Alternative Language File"
        if (claimSettings.shouldShowWarning(epName)) {
            // The warning is marked as shown before it is built, so it appears at most once per
            // session for each EP name.
            claimSettings.dontShowAgainThisSession(epName)

            val competingPluginDesc = getCompetingPluginDescription(currentType)
            val languageName = ep.language?.let { "$it " } ?: ""

            val notification = NotificationGroupManager.getInstance()
                .getNotificationGroup("Optional claim warnings")
                .createNotification(
                    "Language services from $providerName are not available for ${languageName}files because $competingPluginDesc plugin owns the file type.",
                    NotificationType.WARNING,
                )
            notification.addAction(object : NotificationAction("Don't show again") {
                override fun actionPerformed(
                    e: AnActionEvent,
                    notification: Notification
                ) {
                    // Only this action suppresses the warning across sessions; expire then closes
                    // the notification.
                    claimSettings.dontShowAgainPermanently(epName)
                    notification.expire()
                }
            })
            // A null project makes this an application-wide notification.
            notification.notify(null)
        }
    }
    // Services are only provided when no other plugin claims this file type.
    return claimingFileType == null
}
