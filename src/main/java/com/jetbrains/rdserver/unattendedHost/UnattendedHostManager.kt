/*
 * Holds the host's single shared listening socket: initUnattendedMode opens it, and
 * remoteDevDirectLink then builds the tcp join link from its bound address and port; the companion
 * also reads the project-trust switch from the environment.
 */
package com.jetbrains.rdserver.unattendedHost

import com.jetbrains.rdserver.network.ConnectionPort
import java.net.InetAddress
import java.net.ServerSocket

class UnattendedHostManager {
  var isUnattendedMode: Boolean = false

  private var serverSocket: ServerSocket? = null

  // Opens the socket that clients join; on loopback when no address is given
  fun initUnattendedMode(address: InetAddress?, port: ConnectionPort) {
    serverSocket = ServerSocket(port.port, 50, address ?: InetAddress.getLoopbackAddress())
  }

  /**
   * Null before initUnattendedMode runs; with port 0, the link shows the port the system picked.
   */
  fun remoteDevDirectLink(): String? = serverSocket?.let { "tcp://${it.inetAddress.hostAddress}:${it.localPort}" }

  companion object {
    private val instance = UnattendedHostManager()

    @JvmStatic
    fun getInstance(): UnattendedHostManager = instance

    // true/false, or a number: 0 is false, any other is true; anything else is null
    @JvmStatic
    fun toBooleanWithNumerics(value: String?): Boolean? = value?.toBooleanStrictOrNull() ?: value?.toIntOrNull()?.let { it != 0 }

    /**
     * Read anew on each access; unset gives false, and so does True, because strict parsing is
     * case-sensitive.
     */
    val shouldTrustAllProjects: Boolean
      get() = toBooleanWithNumerics(System.getenv("REMOTE_DEV_TRUST_PROJECTS")) == true
  }
}
