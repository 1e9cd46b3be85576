/*
 * Wraps a listening port number behind ConnectionPort, with a shared FixedPort default in
 * PortDefaults.
 */
package com.jetbrains.rdserver.network

interface ConnectionPort {
  val port: Int
}

class FixedPort(override val port: Int) : ConnectionPort

class PortDefaults {
  companion object {
    // Port 0: the system chooses a free port when the socket is bound
    val INSTANCE: ConnectionPort = FixedPort(0)
  }
}
