// Stand-in for the IDE platform (the host program): only the members this plug-in calls.
package com.intellij.platform.ide.bootstrap

import com.intellij.openapi.application.ApplicationStarter
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object ApplicationLoader {
  // The starter registered under this id by an appStarter entry of a META-INF/plugin.xml on the class path
  fun findStarter(id: String): ApplicationStarter? {
    for (descriptor in ApplicationLoader::class.java.classLoader.getResources("META-INF/plugin.xml")) {
      val entries = descriptor.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.getElementsByTagName("appStarter")
      for (i in 0 until entries.length) {
        val entry = entries.item(i) as Element
        if (entry.getAttribute("id") == id) {
          return Class.forName(entry.getAttribute("implementation")).getDeclaredConstructor().newInstance() as ApplicationStarter
        }
      }
    }
    return null
  }
}
