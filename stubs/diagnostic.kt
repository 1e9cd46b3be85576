// Stand-in for the IDE platform (the host program): only the members this plug-in calls.
package com.intellij.openapi.diagnostic

class Logger(private val logger: java.util.logging.Logger) {
  fun info(message: String) = logger.info(message)

  fun warn(message: String) = logger.warning(message)

  companion object {
    @JvmStatic
    fun getInstance(owner: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(owner.name))
  }
}
