package com.android.altlang.examples

import com.intellij.ide.plugins.PluginLoader
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.redhat.devtools.lsp4ij.LanguageServerManager
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * Plays the IDE for the altlang plug-in's LSP4IJ front end (part 001), in an IDE without the
 * platform LSP module (so this front end alone serves files): loads the plug-in (and,
 * with --other-plugin, another plug-in that owns `.rs` files), opens the project folder, which
 * runs the startup activities, prints the file types of the optional extensions and the log,
 * opens the files given in editors, prints each file's type and matcher decisions, clicks
 * "Don't show again" on the claim warnings with --dont-show-again, saves the settings (to the
 * folder of -Didea.config.path), and prints the notifications, the command lines started and
 * what each language server received. --content-root adds a content root to the project.
 *
 * Usage: AltlangExample [--other-plugin] [--dont-show-again] [--content-root <folder>]... <project folder> <file>...
 */
fun main(args: Array<String>) {
  val rest = args.toMutableList()
  val otherPlugin = rest.remove("--other-plugin")
  val dontShowAgain = rest.remove("--dont-show-again")
  val contentRoots = mutableListOf<Path>()
  while ("--content-root" in rest) {
    val index = rest.indexOf("--content-root")
    contentRoots.add(Path.of(rest[index + 1]).toAbsolutePath())
    rest.subList(index, index + 2).clear()
  }
  if (rest.size < 2) {
    System.err.println("usage: AltlangExample [--other-plugin] [--dont-show-again] [--content-root <folder>]... <project folder> <file>...")
    exitProcess(2)
  }
  PluginLoader.load(*listOfNotNull("com.android.altlang", "com.android.altlang.examples.other".takeIf { otherPlugin }).toTypedArray(),
    without = setOf("com.intellij.modules.lsp"))
  val project = ProjectManager.getInstance().loadAndOpenProject(rest[0])
  (project as ProjectImpl).contentRoots.addAll(contentRoots)
  println("content roots: ${project.contentRoots.joinToString()}")
  println("file types after startup:")
  for (extension in listOf("go", "py", "pyi", "pyw", "rs", "rast", "vsidl")) {
    println("  .$extension: ${FileTypeManager.getInstance().getFileTypeByExtension(extension).name}")
  }
  Logger.getRecords().forEach { println("log: $it") }

  val servers = LanguageServerManager.getInstance(project)
  rest.drop(1).forEach { openAndPrint(project, it) }
  if (dontShowAgain) {
    for (notification in NotificationsManager.getNotificationsManager().shown) {
      notification.actions.filterIsInstance<NotificationAction>().filter { it.templateText == "Don't show again" }
        .forEach { it.actionPerformed(AnActionEvent(project), notification) }
    }
  }
  ApplicationManager.getApplication().saveSettings()
  printResults(servers)
}
