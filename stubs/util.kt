// Stand-in for the IDE platform (the host program): only the members this plug-in calls.
package com.intellij.util

import com.intellij.openapi.components.ComponentManagerEx
import java.awt.GraphicsEnvironment
import java.util.concurrent.ConcurrentHashMap

class Application : ComponentManagerEx {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  val isHeadlessEnvironment: Boolean
    get() = GraphicsEnvironment.isHeadless()

  /**
   * Any class becomes a service here; the platform serves only the ones plugins declare.
   */
  override suspend fun <T : Any> getServiceAsync(keyClass: Class<T>): T =
    keyClass.cast(services.computeIfAbsent(keyClass) { it.getDeclaredConstructor().newInstance() })
}

@get:JvmName("application")
val application: Application = Application()

fun getApplication(): Application = application

object Restarter {
  @JvmStatic
  fun setMainAppArgs(args: List<String>) {
    println("Restart arguments: $args")
  }
}
