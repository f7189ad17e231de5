package com.android.altlang.examples

import com.intellij.ide.plugins.PluginLoader
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.redhat.devtools.lsp4ij.LanguageServerManager
import com.redhat.devtools.lsp4ij.server.OSProcessStreamConnectionProvider
import java.io.File
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * Plays the IDE for the lspplugin plug-in (part 004): loads the plug-in, opens the project folder
 * and the files given on the command line in editors, and prints each file's type, the language
 * server mappings and matcher decisions, the notifications shown, the command lines started and
 * what each language server received.
 *
 * Usage: LspPluginExample <project folder> <file>...
 */
fun main(args: Array<String>) {
  if (args.size < 2) {
    System.err.println("usage: LspPluginExample <project folder> <file>...")
    exitProcess(2)
  }
  PluginLoader.load("com.android.altlang.lspplugin")
  val project = ProjectManager.getInstance().loadAndOpenProject(args[0])
  val servers = LanguageServerManager.getInstance(project)
  args.drop(1).forEach { openAndPrint(project, it) }
  printResults(servers)
}

/** Opens the file in an editor, then prints its type and the language servers' matcher decisions. */
fun openAndPrint(project: Project, path: String) {
  val file = LocalFileSystem.getInstance().findFileByPath(Path.of(path).toAbsolutePath().toString())
    ?: error("No such file: $path")
  FileEditorManager.getInstance(project).openFile(file, true)
  println("file ${file.path}")
  println("  file type: ${file.fileType.name} (${file.fileType.javaClass.name})")
  for (match in LanguageServerManager.getInstance(project).matches[file].orEmpty()) {
    println("  server ${match.serverId}: matcher ${if (match.accepted) "accepted" else "refused"} the file")
  }
}

/** Prints the notifications shown, then stops the servers and prints what each one received. */
fun printResults(servers: LanguageServerManager) {
  for (notification in NotificationsManager.getNotificationsManager().shown) {
    println("notification ${notification.type} [${notification.groupId}] ${notification.title}:")
    notification.content.lines().forEach { println("  $it") }
    notification.actions.forEach { println("  action: ${it.templateText}") }
    if (notification.isExpired) println("  (expired)")
  }
  servers.stopAll()
  for (server in servers.servers) {
    val provider = server.connectionProvider as? OSProcessStreamConnectionProvider
    println("server ${server.serverId}: ${server.status}${server.error?.let { " (failed: ${it.message})" } ?: ""}")
    if (provider == null) continue
    println("  started: ${provider.commandLine.commandLineString}")
    provider.commandLine.environment.forEach { (key, value) -> println("  environment: $key=$value") }
    printReceived(File(provider.commandLine.exePath + ".log"), provider.pid)
  }
}

/** Prints what the stand-in language server of process [pid] wrote to [log]. */
fun printReceived(log: File, pid: Long) {
  if (!log.isFile) return
  println("  received (${log.path}):")
  log.readLines().filter { it.startsWith("{\"pid\":$pid,") }.forEach { println("    $it") }
}
