/*
 * Tests what happens when another plug-in already owns an optional file type's extensions. The
 * test plugin.xml registers OtherRustFileType for .rs, with a language whose ID is "Rust". Opening
 * a project with that plug-in leaves the optional Rust type unregistered and logs one warning.
 * supportsLanguageServices then refuses .rs files and shows one notification. Choosing "Don't show
 * again" and saving settings stores the language ID in OptionalFileTypeClaims, which a reopened
 * project reads back.
 */
package com.android.altlang.languages.optionalfiletype

import com.android.altlang.openProject
import com.android.altlang.write
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Another plug-in (the test plugin.xml) owns `.rs` files with a language of ID "Rust". */
class OptionalFileTypeClaimsTest {
  @TempDir
  lateinit var temp: Path

  @BeforeEach
  fun config() {
    // Points the config folder into the test's temp folder, so saved settings such as the dontShow
    // list stay local to this test and are read back when the project is reopened.
    System.setProperty("idea.config.path", temp.resolve("config").toString())
  }

  private fun shown() = NotificationsManager.getNotificationsManager().shown

  @Test
  fun `a claimed entry is not associated and the registrar names the competing type and plug-in`() {
    openProject(temp, "com.android.altlang.tests.other")
    assertSame(OtherRustFileType, FileTypeManager.getInstance().getFileTypeByExtension("rs"))
    // The optional type's other extension stays unknown as well: the whole type is skipped, not
    // just its claimed extension.
    assertSame(UnknownFileType.INSTANCE, FileTypeManager.getInstance().getFileTypeByExtension("rast"))
    assertEquals(listOf("WARN - ${OptionalFileTypeRegistrar::class.java.name} - Optional file type 'Rust' was not registered " +
      "because extensions are already claimed by 'Other Rust File' in 'Other Rust' (com.android.altlang.tests.other)"),
      Logger.getRecords())
  }

  @Test
  fun `claimed files get no language services and one warning per session whose action persists`() {
    openProject(temp, "com.android.altlang.tests.other")
    val file = LocalFileSystem.getInstance().findFileByPath(write(temp.resolve("a.rs")).toString())!!

    assertFalse(file.supportsLanguageServices("Rust Analyzer"))
    assertFalse(file.supportsLanguageServices("ciderlsp"))
    // Two refusals produced a single notification, and its text names the service asked first.
    val warning = shown().single()
    assertEquals("Language services from Rust Analyzer are not available for Rust files because " +
      "'Other Rust' (com.android.altlang.tests.other) plugin owns the file type.", warning.content)
    val dontShowAgain = warning.actions.single() as NotificationAction
    assertEquals("Don't show again", dontShowAgain.templateText)
    // A .go file is not claimed by the other plug-in, so it keeps its language services.
    assertTrue(LocalFileSystem.getInstance().findFileByPath(write(temp.resolve("a.go")).toString())!!.supportsLanguageServices("ciderlsp"))

    dontShowAgain.actionPerformed(AnActionEvent(null), warning)
    assertTrue(warning.isExpired)
    // Saving writes the claims state, so the reopened project sees the dontShow entry.
    ApplicationManager.getApplication().saveSettings()

    openProject(temp, "com.android.altlang.tests.other")
    // The stored entry is the language ID "Rust". After reopening, .rs files are still refused,
    // but no notification is shown.
    assertEquals(listOf("Rust"), service<OptionalFileTypeClaims>().state.dontShow)
    assertFalse(file.supportsLanguageServices("Rust Analyzer"))
    assertEquals(emptyList<Any>(), shown())
  }
}
