// Stand-in for the IDE platform (the host program): only the members this plug-in calls.
package com.intellij.ui

import com.intellij.openapi.application.PathManager
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText

object NewUiValue {
  internal var sessionValue: Boolean? = null

  fun overrideNewUiForOneRemDevSession(newUi: Boolean) {
    sessionValue = newUi
  }
}

object ExperimentalUI {
  private val storedValue get() = PathManager.getConfigDir().resolve("options").resolve("newUi")

  /**
   * Reads options/newUi, false if missing; the platform keeps this setting in its registry
   * instead.
   */
  @JvmStatic
  fun isNewUI(): Boolean = NewUiValue.sessionValue ?: (storedValue.exists() && storedValue.readText().toBoolean())

  fun storeNewUI(newUi: Boolean) {
    storedValue.parent.createDirectories()
    storedValue.writeText(newUi.toString())
  }
}

// Icons are not drawn by the stand-in
object IconManager {
  fun activate(provider: Any?) {}
}
