package com.android.altlang.dap.core.adapter

import org.eclipse.lsp4j.jsonrpc.MessageConsumer

/**
 * Hook-based DAP protocol extension: lets an extension wrap the connection's
 * message chain, register additional incoming services and observe the
 * connection's lifecycle.
 */
interface DapProtocolExtension {
	/** Additional incoming services; by default the extension itself. */
	fun getIncomingServices(): List<Any> = listOf(this)

	/**
	 * Wraps the message chain. Override to inspect, transform or filter messages.
	 *
	 * Default returns [downstream] unchanged.
	 */
	fun wrapMessages(downstream: MessageConsumer): MessageConsumer = downstream

	/** Fired when the connection is established; [peer] sends requests and notifications. */
	fun onConnected(peer: DapPeer) = Unit

	/** Fired when the connection is torn down. */
	fun onDisconnected() = Unit
}
