// Stand-in for the IDE platform (the host program): only the members this plug-in calls.
package com.intellij.ide

import com.intellij.idea.IdeStarter
import com.intellij.platform.ide.bootstrap.ApplicationLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class CliResult(val returnCode: Int, val message: String?) {
  companion object {
    @JvmField
    val OK = CliResult(0, null)
  }
}

object CommandLineProcessor {
  class Result(val future: Deferred<CliResult>)

  // Runs the starter named by the first word when it takes command lines, else opens the paths
  fun processExternalCommandLine(args: List<String>, currentDirectory: String?): Result {
    val starter = args.firstOrNull()?.let { ApplicationLoader.findStarter(it) }
    return Result(CoroutineScope(Dispatchers.Default).async {
      if (starter != null && starter.canProcessExternalCommandLine()) {
        starter.processExternalCommandLine(args, currentDirectory)
      }
      else {
        // Prints the arguments, where the platform would open them as projects.
        IdeStarter().start(args)
        CliResult.OK
      }
    })
  }
}
