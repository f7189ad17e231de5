/*
 * Normalizes LLDB-DAP traffic in place before handing each message to the downstream consumer. It
 * removes params from the initialized event and relabels "exception" stops caused by a pause
 * signal as "pause". It also marks an unhinted "Globals" scope in scopes responses as not
 * expensive. Scopes request ids are kept in a shared set between a request and its response, so a
 * response is recognized even when its result is not a typed ScopesResponse. Payloads are handled
 * in three shapes: typed lsp4j objects, Gson JsonObject and plain Map.
 */
package com.android.altlang.dap.lldbdapkit

import com.android.altlang.dap.core.adapter.DapPeer
import com.android.altlang.dap.core.adapter.DapProtocolExtension
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentHashMap
import org.eclipse.lsp4j.debug.Scope
import org.eclipse.lsp4j.debug.ScopesResponse
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage

/**
 * LLDB-DAP specific normalization and protocol quirks.
 */
class LldbDapProtocolExtension : DapProtocolExtension {

    private val log = Logger.getInstance(LldbDapProtocolExtension::class.java)
    /**
     * Ids of scopes requests still awaiting a response; a concurrent set, so the consumer can add
     * and remove ids without extra locking.
     */
    private val pendingScopesRequestIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    override fun getIncomingServices(): List<Any> = emptyList()

    override fun wrapMessages(downstream: MessageConsumer): MessageConsumer {
        return MessageConsumer { message ->
            if (message is RequestMessage && message.method == SCOPES_REQUEST && message.id != null) {
                pendingScopesRequestIds.add(message.id)
            }
            if (message is NotificationMessage && message.method == INITIALIZED_EVENT) {
                val params = message.params
                if (params != null) {
                    // The assignment runs only when params were present, so an initialized event
                    // always goes downstream without params.
                    message.params = null
                }
            }
            if (message is NotificationMessage && message.method == STOPPED_EVENT) {
                normalizeStoppedEvent(message)
            }
            if (message is ResponseMessage) {
                val requestId = message.id
                // remove returns true only if the id was pending, and it runs before the error
                // check, so error responses also clear their id.
                val wasScopesRequest = requestId != null && pendingScopesRequestIds.remove(requestId)
                val err = message.error
                if (err != null) {
                    // Error responses are logged and forwarded without any normalization.
                    log.warn("DAP Response Error for id=${message.id}: code=${err.code} message=${err.message} data=${err.data}")
                } else if (wasScopesRequest || message.result is ScopesResponse) {
                    normalizeScopesResponse(message)
                }
            }
            // Every message is forwarded, whether or not it was changed above.
            downstream.consume(message)
        }
    }

    /**
     * Any other params shape, or null params, leaves the message unchanged.
     */
    private fun normalizeStoppedEvent(message: NotificationMessage) {
        val params = message.params ?: return
        if (params is StoppedEventArguments) {
            // Example: reason "exception" with description "signal SIGINT: interrupt" becomes
            // reason "pause"; any other reason is left alone.
            if (params.reason == "exception" && isPauseSignal(params.description, params.text)) {
                params.reason = "pause"
            }
            return
        }
        if (params is JsonObject) {
            // Missing keys give null and so never match; asString would throw on a non-primitive
            // value.
            val reason = params.get("reason")?.asString
            val description = params.get("description")?.asString
            val text = params.get("text")?.asString
            if (reason == "exception" && isPauseSignal(description, text)) {
                params.addProperty("reason", "pause")
            }
            return
        }
        if (params is Map<*, *>) {
            val reason = params["reason"] as? String
            val description = params["description"] as? String
            val text = params["text"] as? String
            if (reason == "exception" && isPauseSignal(description, text)) {
                // The Map is copied and the params replaced rather than written into, so a
                // read-only Map is never mutated.
                val mutable = params.toMutableMap()
                mutable["reason"] = "pause"
                message.params = mutable
            }
            return
        }
    }

    /**
     * A match in either the description or the text is enough.
     */
    private fun isPauseSignal(description: String?, text: String?): Boolean =
        isPauseSignalName(description) || isPauseSignalName(text)

    /**
     * Example: " sigstop " matches after trimming and ignoring case; "signal SIGTSTP: stopped"
     * matches by prefix; "signal SIGSTOPPED" does not, since a colon or space must follow the
     * name.
     */
    private fun isPauseSignalName(raw: String?): Boolean {
        if (raw == null) return false
        val trimmed = raw.trim()
        return PAUSE_SIGNALS.any { sig ->
            trimmed.equals(sig, ignoreCase = true) ||
                trimmed.equals("signal $sig", ignoreCase = true) ||
                trimmed.startsWith("signal $sig:", ignoreCase = true) ||
                trimmed.startsWith("signal $sig ", ignoreCase = true)
        }
    }

    private fun normalizeScopesResponse(message: ResponseMessage) {
        val result = message.result
        if (result is ScopesResponse) {
            result.scopes?.forEach { scope ->
                if (scope.name == GLOBALS_SCOPE_NAME && scope.presentationHint == null) {
                    scope.isExpensive = false
                }
            }
            return
        }
        if (result is JsonObject) {
            // A result without a "scopes" member is left unchanged.
            val scopes = result.getAsJsonArray("scopes") ?: return
            for (element in scopes) {
                if (element.isJsonObject) {
                    val scopeObj = element.asJsonObject
                    val name = scopeObj.get("name")?.takeIf { !it.isJsonNull }?.asString
                    val hint = scopeObj.get("presentationHint")
                    // A missing hint and a JSON null hint both count as no hint.
                    val hintValue = if (hint == null || hint.isJsonNull) null else hint.asString
                    if (name == GLOBALS_SCOPE_NAME && hintValue == null) {
                        scopeObj.addProperty("expensive", false)
                    }
                }
            }
            return
        }
        if (result is Map<*, *>) {
            // A new scopes list is built, copying only the changed entries, and the result Map is
            // replaced rather than mutated.
            val scopes = result["scopes"] as? List<*> ?: return
            val updatedScopes = scopes.map { entry ->
                if (entry is Map<*, *> && entry["name"] == GLOBALS_SCOPE_NAME && entry["presentationHint"] == null) {
                    val mutable = entry.toMutableMap()
                    mutable["expensive"] = false
                    mutable
                } else {
                    entry
                }
            }
            val mutableResult = result.toMutableMap()
            mutableResult["scopes"] = updatedScopes
            message.result = mutableResult
            return
        }
    }

    private companion object {
        const val INITIALIZED_EVENT = "initialized"
        const val STOPPED_EVENT = "stopped"
        const val SCOPES_REQUEST = "scopes"
        const val GLOBALS_SCOPE_NAME = "Globals"
        // Stops reported as "exception" whose description names one of these signals are treated as pause.
        val PAUSE_SIGNALS = listOf("SIGSTOP", "SIGINT", "SIGTSTP")
    }
}
