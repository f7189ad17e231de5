package com.android.altlang

import com.intellij.ide.plugins.PluginLoader
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path

/**
 * Loads the altlang plug-in (and [others]) in an IDE without the platform LSP module, so that the
 * LSP4IJ front end alone serves files, and opens [folder] as a project.
 */
fun openProject(folder: Path, vararg others: String): Project {
  PluginLoader.load("com.android.altlang", *others, without = setOf("com.intellij.modules.lsp"))
  return ProjectManager.getInstance().loadAndOpenProject(folder.toString())
}

/** Writes [path] with [text], making its folders. */
fun write(path: Path, text: String = ""): Path {
  Files.createDirectories(path.parent)
  return Files.writeString(path, text)
}

/** Writes an executable at [path] that starts the stand-in language server, logging to "<path>.log". */
fun languageServerAt(path: Path): Path {
  val java = Path.of(System.getProperty("java.home"), "bin", "java")
  write(path, "#!/bin/sh\nexec '$java' -cp '${System.getProperty("java.class.path")}' " +
    "standin.languageserver.RecordingLanguageServer --log \"\$0.log\" \"\$@\"\n")
  path.toFile().setExecutable(true)
  return path
}

fun Project.open(path: Path): VirtualFile {
  val file = LocalFileSystem.getInstance().findFileByPath(path.toString())!!
  FileEditorManager.getInstance(this).openFile(file, true)
  return file
}
