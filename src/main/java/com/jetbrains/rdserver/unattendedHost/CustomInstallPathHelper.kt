/*
 * Checks that the platform's home path exists and, if it does not, only logs a warning, so startup
 * is never stopped.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Path
import kotlin.io.path.exists

internal object CustomInstallPathHelper {
  fun checkPath() {
    val homePath = Path.of(PathManager.getHomePath())
    if (!homePath.exists()) {
      Logger.getInstance(CustomInstallPathHelper::class.java).warn("The install path does not exist: $homePath")
    }
  }
}
