/*
 * Wraps an lsp4j Debug Adapter Protocol Capabilities object and exposes its nullable flags as
 * plain Booleans, where a missing flag reads as false. mergeEvent applies a later capabilities
 * update in three steps: it deep-copies the current object through reflection, overlays each
 * non-null incoming field, and wraps the result in a new instance, so the existing wrapper and its
 * raw object stay unchanged. The reflected field list is built once and shared by the merge and
 * copy helpers.
 */
package com.android.altlang.dap.core.client

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Objects
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.ExceptionBreakpointsFilter

public class DapCapabilities(public val raw: Capabilities) {
    /**
     * Each flag compares with true, so a null value, meaning the adapter did not report it, yields
     * false.
     */
    public val supportsConfigurationDoneRequest: Boolean get() = raw.supportsConfigurationDoneRequest == true
    public val supportsConditionalBreakpoints: Boolean get() = raw.supportsConditionalBreakpoints == true
    public val supportsHitConditionalBreakpoints: Boolean get() = raw.supportsHitConditionalBreakpoints == true
    public val supportsFunctionBreakpoints: Boolean get() = raw.supportsFunctionBreakpoints == true
    public val supportsDataBreakpoints: Boolean get() = raw.supportsDataBreakpoints == true
    public val supportsLogPoints: Boolean get() = raw.supportsLogPoints == true
    public val supportsSetExpression: Boolean get() = raw.supportsSetExpression == true
    public val supportsTerminateRequest: Boolean get() = raw.supportsTerminateRequest == true
    public val supportTerminateDebuggee: Boolean get() = raw.supportTerminateDebuggee == true
    public val supportSuspendDebuggee: Boolean get() = raw.supportSuspendDebuggee == true
    public val supportsStepInTargetsRequest: Boolean get() = raw.supportsStepInTargetsRequest == true
    public val supportsSingleThreadExecutionRequests: Boolean get() = raw.supportsSingleThreadExecutionRequests == true
    public val supportsDisassembleRequest: Boolean get() = raw.supportsDisassembleRequest == true
    public val supportsSteppingGranularity: Boolean get() = raw.supportsSteppingGranularity == true
    public val supportsRestartFrame: Boolean get() = raw.supportsRestartFrame == true
    public val supportsCancelRequest: Boolean get() = raw.supportsCancelRequest == true
    public val supportsInstructionBreakpoints: Boolean get() = raw.supportsInstructionBreakpoints == true
    public val supportsGotoTargetsRequest: Boolean get() = raw.supportsGotoTargetsRequest == true
    public val supportsModulesRequest: Boolean get() = raw.supportsModulesRequest == true
    public val supportsReadMemoryRequest: Boolean get() = raw.supportsReadMemoryRequest == true
    public val supportsWriteMemoryRequest: Boolean get() = raw.supportsWriteMemoryRequest == true
    public val supportsBreakpointLocationsRequest: Boolean get() = raw.supportsBreakpointLocationsRequest == true
    public val supportsExceptionInfoRequest: Boolean get() = raw.supportsExceptionInfoRequest == true
    public val supportsValueFormattingOptions: Boolean get() = raw.supportsValueFormattingOptions == true
    public val supportsCompletionsRequest: Boolean get() = raw.supportsCompletionsRequest == true
    /**
     * A null trigger list becomes an empty list; otherwise the values are copied into a new list.
     */
    public val completionTriggerCharacters: List<String> get() = raw.completionTriggerCharacters?.toList().orEmpty()
    /**
     * Unlike the flags, this stays null when the adapter sent no filters, so callers can tell that
     * apart from an empty list. A missing label falls back to the filter id, and a missing id
     * becomes an empty string.
     */
    public val exceptionBreakpointFilters: List<DapExceptionFilter>? get() = raw.exceptionBreakpointFilters?.map {
        DapExceptionFilter(
            filter = it.filter ?: "",
            label = it.label ?: it.filter.orEmpty(),
            description = it.description,
            default = it.default_ ?: false,
            supportsCondition = it.supportsCondition ?: false,
            conditionDescription = it.conditionDescription,
        )
    }

    /**
     * For example, with supportsLogPoints null here and true incoming, the copy gets true and a
     * new instance is returned; true against true leaves changed false and the result is null.
     */
    public fun mergeEvent(incoming: Capabilities): DapCapabilities? {
        var changed = false
        val newRaw = copyCapabilities(raw)
        for (field in CAPABILITIES_FIELDS) {
            // Null incoming fields are skipped, so an event can add or change a capability but
            // never reset it to unset.
            val incomingValue = field.get(incoming) ?: continue
            // deepEquals compares arrays element by element, so an identical array does not count
            // as a change.
            if (!Objects.deepEquals(field.get(newRaw), incomingValue)) {
                // The value is copied so later edits to the event object cannot reach the merged
                // state.
                field.set(newRaw, deepCopyFieldValue(incomingValue))
                changed = true
            }
        }
        return if (changed) DapCapabilities(newRaw) else null
    }

    public companion object {
        /**
         * Walks from Capabilities up through its superclasses, stopping before Object, and keeps
         * only instance fields; each is made accessible so private fields can be read and written.
         */
        private val CAPABILITIES_FIELDS: List<Field> by lazy {
            generateSequence(Capabilities::class.java as Class<*>?) { it.superclass }
                .takeWhile { it != Any::class.java }
                .flatMap { it.declaredFields.asSequence() }
                .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
                .onEach { it.isAccessible = true }
                .toList()
        }

        /**
         * The result is a separate object that mergeEvent can change without touching raw.
         */
        private fun copyCapabilities(source: Capabilities): Capabilities {
            val copy = Capabilities()
            for (field in CAPABILITIES_FIELDS) {
                field.set(copy, deepCopyFieldValue(field.get(source)))
            }
            return copy
        }

        /**
         * Arrays keep their component type, lists become mutable lists, and maps keep insertion
         * order with copied values but shared keys; any other value is returned as the same
         * reference.
         */
        private fun deepCopyFieldValue(value: Any?): Any? = when (value) {
            null -> null
            is Array<*> -> java.lang.reflect.Array.newInstance(value.javaClass.componentType, value.size).also { copy ->
                value.forEachIndexed { index, item -> java.lang.reflect.Array.set(copy, index, deepCopyFieldValue(item)) }
            }
            is List<*> -> value.map { deepCopyFieldValue(it) }.toMutableList()
            is Map<*, *> -> value.mapValuesTo(linkedMapOf<Any?, Any?>()) { (_, item) -> deepCopyFieldValue(item) }
            is ExceptionBreakpointsFilter -> copyExceptionBreakpointsFilter(value)
            else -> value
        }

        /**
         * The fresh filter shares no instance with the source, so a merged filter list stays
         * independent.
         */
        private fun copyExceptionBreakpointsFilter(source: ExceptionBreakpointsFilter): ExceptionBreakpointsFilter =
            ExceptionBreakpointsFilter().apply {
                filter = source.filter
                label = source.label
                description = source.description
                default_ = source.default_
                supportsCondition = source.supportsCondition
                conditionDescription = source.conditionDescription
            }
    }
}
