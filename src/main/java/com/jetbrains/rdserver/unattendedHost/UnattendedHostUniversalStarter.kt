/*
 * Runs unattended-host setup, then hands the rest of the command line to another application
 * starter. premain and start both drop the first argument, strip remote-development arguments and
 * use the first remaining argument to find a registered starter. start runs
 * UnattendedStarterUtil.start with the default port, then the subclass hook, then the delegate.
 * External command lines are cleaned the same way and passed to CommandLineProcessor.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.intellij.platform.ide.bootstrap.ApplicationLoader
import com.jetbrains.rdserver.network.ConnectionPort
import com.jetbrains.rdserver.network.PortDefaults
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class UnattendedHostUniversalStarter : ModernApplicationStarter() {
  private fun getCleanedArguments(args: List<String>): List<String> {
    return UnattendedStarterUtil.stripRemoteDevArguments(args.drop(1)).toList()
  }

  /**
   * Resolves the delegate from the first cleaned argument. An empty list, or a name with no
   * registered starter, falls back to a new IdeStarter, so [] gives IdeStarter.
   */
  private fun getDelegateStarter(args: List<String>): ApplicationStarter {
    val first = args.getOrNull(0)
    if (first != null) {
      val delegate = ApplicationLoader.findStarter(first)
      if (delegate != null) return delegate
    }
    return IdeStarter()
  }


  open val defaultPort: ConnectionPort = PortDefaults.INSTANCE

  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    val cleanedArguments = getCleanedArguments(args)
    getDelegateStarter(cleanedArguments).premain(cleanedArguments)
  }

  /**
   * Hook that subclasses may override; runs before the delegate starter is started.
   */
  open suspend fun beforeDelegatingInStart(args: List<String>) {

  }

  override suspend fun start(args: List<String>) {
    // Gets the arguments with only the first one dropped, before remote-dev stripping, and runs
    // ahead of both the hook and the delegate.
    UnattendedStarterUtil.start(defaultPort, args.drop(1))
    val cleanedArguments = getCleanedArguments(args)

    beforeDelegatingInStart(cleanedArguments)

    val delegate = getDelegateStarter(cleanedArguments)

    if (delegate is ModernApplicationStarter) {
      delegate.start(cleanedArguments)
    } else {
      @Suppress("OVERRIDE_DEPRECATION") val modality = delegate.requiredModality
      // Older starters get a context from their modality. NOT_IN_EDT adds nothing to the current
      // context, ANY_MODALITY runs on the EDT with any modality, and every other value uses the
      // plain EDT.
      val context = when (modality) {
        ApplicationStarter.NOT_IN_EDT -> EmptyCoroutineContext
        ApplicationStarter.ANY_MODALITY -> Dispatchers.EDT + ModalityState.any().asContextElement()
        else -> Dispatchers.EDT
      }
      withContext(context) {
        @Suppress("DEPRECATION") delegate.main(cleanedArguments)
      }
    }
  }

  override val isHeadless: Boolean = false

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val arguments = getCleanedArguments(args)
    val future = CommandLineProcessor.processExternalCommandLine(arguments, currentDirectory).future
    return future.await()
  }

  companion object {
    /**
     * Guard state; set to 40 when the class is loaded.
     */
    private var guardState: Int = 0

    init {
      setGuardState(40)
    }

    @JvmStatic
    fun setGuardState(state: Int) {
      guardState = state
    }

    @JvmStatic
    fun getGuardState(): Int = guardState

    @JvmStatic
    fun guardFlag(): Int = if (getGuardState() == 0x00) 0x4b else 0x00
  }
}
