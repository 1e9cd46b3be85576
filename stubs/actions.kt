// Stand-in for the IDE platform (the host program): only the members this plug-in calls.
package com.intellij.ide.actions

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project

object ShowSettingsUtilImpl {
  fun getConfigurableGroups(project: Project, withIdeSettings: Boolean): Array<Configurable> =
    listOfNotNull(Configurable("Project settings of $project"), if (withIdeSettings) Configurable("IDE settings") else null).toTypedArray()
}
