// Stand-in for the IDE platform (the host program): only the members this plug-in calls.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import java.awt.EventQueue
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

interface ApplicationStarter {
  val isHeadless: Boolean
    get() = true

  @Deprecated("Modern starters run in the coroutine context they choose")
  val requiredModality: Int
    get() = NOT_IN_EDT

  fun premain(args: List<String>) {}

  @Deprecated("Use ModernApplicationStarter.start")
  fun main(args: List<String>) {}

  fun canProcessExternalCommandLine(): Boolean = false

  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    throw UnsupportedOperationException("${javaClass.name} takes no command lines")

  companion object {
    const val NOT_IN_EDT: Int = 0
    const val ANY_MODALITY: Int = 1
  }
}

abstract class ModernApplicationStarter : ApplicationStarter {
  abstract suspend fun start(args: List<String>)
}

// The AWT event queue as a coroutine dispatcher
private object EdtDispatcher : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
}

/**
 * Plain invokeLater on the AWT queue; the platform's EDT dispatcher also follows the modality
 * state in the context.
 */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext
  get() = EdtDispatcher

class ModalityState {
  companion object {
    @JvmStatic
    fun any(): ModalityState = ModalityState()
  }
}

// The stand-in has no modal dialogs, so a modality adds nothing to the context
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

object PathManager {
  /**
   * Takes host.config.path, else a folder under user.home; the platform uses idea.config.path,
   * else its per-product default.
   */
  @JvmStatic
  fun getConfigDir(): Path = Path.of(System.getProperty("host.config.path", System.getProperty("user.home") + "/.remote-dev-host/config"))

  @JvmStatic
  fun getHomePath(): String = System.getProperty("host.home.path", System.getProperty("user.dir"))
}
