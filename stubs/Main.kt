// Stand-in for the IDE platform (the host program): only the members this plug-in calls.
// Main is the host's part: it starts the starter named by the first argument and hands it
// each later command line read from standard input, as a second launch would.
@file:JvmName("Main")

package com.intellij.idea

import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.platform.ide.bootstrap.ApplicationLoader
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

open class IdeStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    // Only prints each argument, where the platform's IdeStarter opens them as projects.
    args.forEach { println("Opening project: $it") }
  }
}

fun main(args: Array<String>) {
  val arguments = args.toList()
  val starter = arguments.firstOrNull()?.let { ApplicationLoader.findStarter(it) } ?: IdeStarter()
  runBlocking {
    starter.premain(arguments)
    (starter as ModernApplicationStarter).start(arguments)
    while (true) {
      val line = readlnOrNull() ?: break
      val result = starter.processExternalCommandLine(line.split(' ').filter { it.isNotEmpty() }, System.getProperty("user.dir"))
      println("Result: ${result.returnCode}" + (result.message?.let { " $it" } ?: ""))
    }
  }
  exitProcess(0)
}
