// Stand-in for the host IDE's project: a folder opened as a project.
package com.intellij.openapi.project.impl

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.serviceContainer.ComponentManagerImpl
import java.nio.file.Path

class ProjectImpl(private val base: Path) : ComponentManagerImpl("com.intellij.projectService", Service.Level.PROJECT, "project"), Project {
  /** The project's content roots; the project folder unless the opener adds more. */
  val contentRoots: MutableList<Path> = mutableListOf(base)

  override fun getName(): String = base.fileName?.toString() ?: base.toString()

  override fun getBasePath(): String = base.toString()

  override fun isDefault(): Boolean = false

  override fun toString(): String = "Project '$basePath'"
}
