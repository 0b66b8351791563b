package com.dalvaro.remote.model

/**
 * Where the link stands. Anything that talks to a board must branch on [CONNECTED], not on
 * "something is connected".
 */
enum class ConnectionState {
  DISCONNECTED,
  SCANNING,
  CONNECTING,
  /**
   * ATTACHING and ATTACH_FAILED fall short of CONNECTED and are no live link.
   */
  ATTACHING,
  CONNECTED,
  ATTACH_FAILED,
  ERROR,
}
