// Stand-in for the IDE platform (the host program): only the members this plug-in calls.
package com.intellij.openapi.project

class Project(private val name: String) {
  override fun toString(): String = name
}

class ProjectManager {
  val defaultProject: Project = Project("the default project")
}
