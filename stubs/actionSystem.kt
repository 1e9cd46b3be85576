// Stand-in for the IDE platform (the host program): only the members this plug-in calls.
package com.intellij.openapi.actionSystem

class ActionManager {
  fun performAction(actionId: String) {
    println("Action performed: $actionId")
  }

  companion object {
    /**
     * Returns a new instance on every call, where the platform returns its single application
     * service.
     */
    @JvmStatic
    fun getInstance(): ActionManager = ActionManager()
  }
}
