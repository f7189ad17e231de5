// Stand-in for the host IDE's ProjectActivity: run, through the "com.intellij.postStartupActivity"
// extension point, when a project has been opened.
package com.intellij.openapi.startup

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

interface ProjectActivity {
  suspend fun execute(project: Project)
}

private val POST_STARTUP_ACTIVITY = ExtensionPointName.create<ProjectActivity>("com.intellij.postStartupActivity")

/** Runs the registered activities for a newly opened project, one after the other. */
fun runPostStartupActivities(project: Project) = runBlocking {
  for (activity in POST_STARTUP_ACTIVITY.extensionList) activity.execute(project)
}
