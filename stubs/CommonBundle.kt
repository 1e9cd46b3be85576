// Stand-in for the IDE platform (the host program): only the members this plug-in calls.
package com.intellij

object CommonBundle {
  /**
   * Only title.error is known here; the platform's CommonBundle reads a full message bundle.
   */
  private val messages = mapOf("title.error" to "Error")

  fun message(key: String): String = messages.getValue(key)
}
