// Stand-in for the platform's ClientId: the client a call runs for. The stand-in has one, local.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    /** The client of the current call; always the local one here. */
    val currentOrNull: ClientId? get() = ClientId("Host")
  }
}
