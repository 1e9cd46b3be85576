/*
 * Shows the dialog named by the second argument, e.g. about in showDialog about, both at launch
 * and when a command line is forwarded; each path hands that name, with this starter, to
 * ShowDialogCommandLineHandler, which can call back invokeAction.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ModernApplicationStarter

class ShowDialogStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    ShowDialogCommandLineHandler(args.getOrNull(1), this).process()
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    return ShowDialogCommandLineHandler(args.getOrNull(1), this).process()
  }

  fun invokeAction(actionId: String) {
    ActionManager.getInstance().performAction(actionId)
  }
}
