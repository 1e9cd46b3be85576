// Stand-in for the IDE platform (the host program): only the members this plug-in calls.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project

open class Configurable(val displayName: String) {
  open fun disposeUIResources() {}
}

class ShowSettingsUtil {
  fun showSettingsDialog(project: Project, vararg groups: Configurable) {
    println("Settings dialog of $project: ${groups.joinToString { it.displayName }}")
  }

  fun editConfigurable(project: Project, configurable: Configurable): Boolean {
    println("${configurable.displayName} dialog of $project")
    // Always true here; the platform returns whether the dialog was accepted.
    return true
  }

  companion object {
    @JvmStatic
    fun getInstance(): ShowSettingsUtil = ShowSettingsUtil()
  }
}
