package com.android.altlang.dap.core.client

/**
 * A connected adapter as a session holds it: the client on its primary connection, disposed with
 * the connection.
 */
class DapSessionConnection(private val client: DapClient) {
  /** The client of the primary connection. */
  fun wireClient(): DapClient = client

  /** Closes the connection and disposes the client; idempotent. */
  fun dispose() = client.dispose()
}
