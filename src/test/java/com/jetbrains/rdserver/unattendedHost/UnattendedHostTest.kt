/*
 * Drives the remoteDevHost starter, found through ApplicationLoader, by premain, start and
 * forwarded command lines, with output capturing what it prints to check the join link, the UI
 * choice, the delegate's thread and the dialog shown. Each test first resets the process-wide
 * session UI value, config path and newUi property, which earlier tests change.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationStarter
import com.intellij.platform.ide.bootstrap.ApplicationLoader
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.NewUiValue
import java.awt.EventQueue
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Records whether the deprecated main ran on the AWT event dispatch thread; requiredModality
 * returns the companion's modality, so a test sets one value and reads the other.
 */
@Suppress("OVERRIDE_DEPRECATION")
class OlderStarter : ApplicationStarter {
  override val requiredModality: Int get() = modality

  override fun main(args: List<String>) {
    ranInEdt = EventQueue.isDispatchThread()
  }

  companion object {
    var modality = ApplicationStarter.NOT_IN_EDT
    var ranInEdt: Boolean? = null
  }
}

class UnattendedHostTest {
  @TempDir
  lateinit var configDir: Path

  /**
   * JUnit builds a new test instance per method by default, so each test gets a fresh starter.
   */
  private val host = ApplicationLoader.findStarter("remoteDevHost") as UnattendedHostUniversalStarter

  @BeforeEach
  fun startFreshSession() {
    NewUiValue.sessionValue = null
    System.setProperty("host.config.path", configDir.toString())
    System.clearProperty("rdserver.unattended.newUi")
  }

  /**
   * Restores System.out in finally, so a failed assertion inside the block still leaves standard
   * output intact.
   */
  private fun output(block: suspend () -> Unit): String {
    val buffer = ByteArrayOutputStream()
    val standardOut = System.out
    System.setOut(PrintStream(buffer, true))
    try {
      runBlocking { block() }
    }
    finally {
      System.setOut(standardOut)
    }
    return buffer.toString()
  }

  @Test
  fun `start prints the join link, listens on it and hands the rest to the delegate`() {
    val loopback = InetAddress.getLoopbackAddress().hostAddress
    // Binds port 0 to learn a free port, then closes the socket so the host can bind that port.
    val port = ServerSocket(0).use { it.localPort }
    val args = listOf("remoteDevHost", "--listenOn", loopback, "--port", "$port", "/tmp/project")
    val printed = output {
      host.premain(args)
      host.start(args)
    }
    assertTrue(printed.contains("Join link: tcp://$loopback:$port"), printed)
    assertTrue(printed.contains("Opening project: /tmp/project"), printed)
    // A refused connection would throw here, so this line proves the host is listening.
    Socket(loopback, port).close()
  }

  @Test
  fun `host options are stripped in long and short forms`() {
    assertArrayEquals(arrayOf("showDialog", "about"),
                      UnattendedStarterUtil.stripRemoteDevArguments(listOf("--listenOn", "host", "-p", "1", "showDialog", "about")))
    assertArrayEquals(arrayOf("/tmp/project"),
                      UnattendedStarterUtil.stripRemoteDevArguments(listOf("-l", "host", "--port", "1", "/tmp/project")))
  }

  @Test
  fun `the new UI is chosen by the property, else on a first start, and kept by start`() {
    // An empty config dir holds no stored choice, so premain treats this as a first start.
    UnattendedStarterUtil.premain()
    assertEquals(true, ExperimentalUI.isNewUI())
    output { host.start(listOf("remoteDevHost", "-p", "0")) }
    // With the session value cleared, only the stored file answers, so true shows that start kept
    // the choice.
    NewUiValue.sessionValue = null
    assertEquals(true, ExperimentalUI.isNewUI())

    // Per the expected values, 7 counts as true, 0 as false, and an unreadable maybe as false
    // rather than the stored true.
    for ((property, expected) in listOf("false" to false, "7" to true, "0" to false, "maybe" to false)) {
      System.setProperty("rdserver.unattended.newUi", property)
      UnattendedStarterUtil.premain()
      assertEquals(expected, ExperimentalUI.isNewUI(), property)
    }
  }

  @Test
  fun `an older delegate runs its main in the context its modality asks for`() {
    for ((modality, inEdt) in listOf(ApplicationStarter.NOT_IN_EDT to false, ApplicationStarter.ANY_MODALITY to true)) {
      OlderStarter.modality = modality
      output { host.start(listOf("remoteDevHost", "-p", "0", "olderStarter")) }
      assertEquals(inEdt, OlderStarter.ranInEdt)
    }
  }

  @Test
  fun `a forwarded showDialog command line shows the dialog`() {
    val printed = output {
      assertEquals(0, host.processExternalCommandLine(listOf("remoteDevHost", "showDialog", "about"), null).returnCode)
    }
    assertTrue(printed.contains("Action performed: About"), printed)
  }

  @Test
  fun `each dialog name takes its branch, and an unknown or missing one fails`() {
    for ((name, shown, code) in listOf(Triple("settings", "Settings dialog of the default project", 0),
                                       Triple("plugins", "Plugins dialog of the default project", 0),
                                       Triple("nosuch", "Error dialog 'Error': Unknown dialog: nosuch", 1),
                                       Triple(null, "Error dialog 'Error': Unknown dialog: <none>", 1))) {
      val printed = output {
        val result = ShowDialogCommandLineHandler(name, ShowDialogStarter()).process()
        assertEquals(code, result.returnCode, name)
        // A failure's message is the end of the error dialog's text, e.g. Unknown dialog: nosuch.
        if (code != 0) assertTrue(shown.endsWith(result.message!!), result.message)
      }
      assertTrue(printed.contains(shown), printed)
    }
  }
}
