// Stand-in for the IDE platform (the host program): only the members this plug-in calls.
package com.intellij.openapi.ui

object Messages {
  @JvmStatic
  fun showErrorDialog(message: String, title: String) {
    // Prints the text, where the platform shows a modal error dialog.
    println("Error dialog '$title': $message")
  }
}
