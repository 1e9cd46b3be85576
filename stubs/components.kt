// Stand-in for the IDE platform (the host program): only the members this plug-in calls.
package com.intellij.openapi.components

interface ComponentManagerEx {
  suspend fun <T : Any> getServiceAsync(keyClass: Class<T>): T
}
