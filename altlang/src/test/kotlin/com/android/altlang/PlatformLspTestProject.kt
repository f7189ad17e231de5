package com.android.altlang

import com.android.altlang.vsidl.VsidlWorkspaceService
import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.impl.LspClientManagerImpl
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/**
 * The altlang plug-in loaded in an IDE with the platform LSP module and without LSP4IJ, and a
 * project opened on [root]: the platform-LSP front end alone serves the files.
 */
class PlatformLspTestProject(val root: Path) {
  init {
    PluginLoader.load("com.android.altlang", without = setOf("com.redhat.devtools.lsp4ij"))
  }

  val project: Project = ProjectManager.getInstance().loadAndOpenProject(root.toString())
  val clients: LspClientManagerImpl get() = LspClientManagerImpl.getInstanceImpl(project)

  /** Registers an extension as another plug-in's plugin.xml would. */
  fun register(point: String, vararg attributes: Pair<String, String>) =
    PluginLoader.area.registerExtension(point, ExtensionsAreaImpl.Declaration(PluginLoader.plugins.last(), mapOf(*attributes)))

  fun file(path: String, text: String = ""): VirtualFile =
    LocalFileSystem.getInstance().findFileByPath(write(root.resolve(path), text).toString())!!

  /** Opens the file in an editor and waits for the VSIDL workspace resolution it starts. */
  fun open(file: VirtualFile) {
    FileEditorManager.getInstance(project).openFile(file, true)
    runBlocking { VsidlWorkspaceService.getInstance(project).awaitPendingResolvesForTests() }
  }

  fun close(file: VirtualFile) = FileEditorManager.getInstance(project).closeFile(file)

  /** The stand-in language server as the executable at [path], logging to `<path>.log`. */
  fun languageServer(path: String): Path = languageServerAt(root.resolve(path))
}
