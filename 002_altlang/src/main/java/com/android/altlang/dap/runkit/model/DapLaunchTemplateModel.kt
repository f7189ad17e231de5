package com.android.altlang.dap.runkit.model

/**
 * The model for the launch template: an ordered map of launch parameters.
 *
 * The model is UI-agnostic; callers mutate it and register listeners to be told
 * about changes.
 *
 * ## Change notification
 *
 * Listeners are notified after every actual change. Each notification carries a
 * `source` token identifying the originator, so a listener can recognise and
 * ignore its own updates.
 */
class DapLaunchTemplateModel {

    /** Seed used by [loadDefault] and [isDefault]. */
    var defaultTemplateSupplier: () -> Map<String, Any?> = { emptyMap() }

    /** The canonical template. [LinkedHashMap] so JSON key order is stable. */
    private val template = LinkedHashMap<String, Any?>()

    /**
     * Listeners are matched by equality, so removeListener needs the same lambda instance that was
     * passed to addListener.
     */
    private val listeners = mutableListOf<(source: Any?) -> Unit>()

    /** Whether a [batch] call is open; while set, changes only accumulate. */
    private var batching = false
    private var batchDirty = false

    /** A defensive copy of the current template, safe for callers to read. */
    fun template(): Map<String, Any?> = LinkedHashMap(template)

    /** Whether the template currently equals the default seed. */
    fun isDefault(): Boolean = template == defaultTemplateSupplier()

    /** Replaces the whole template wholesale and notifies (no-op if unchanged, including key order). */
    fun load(newTemplate: Map<String, Any?>, source: Any? = null) {
        // Map equality ignores order. The key-list check makes a pure reorder, such as {a,b} to
        // {b,a}, still replace the template and notify.
        if (template == newTemplate && template.keys.toList() == newTemplate.keys.toList()) return
        template.clear()
        template.putAll(newTemplate)
        notifyChanged(source)
    }

    /** Restores the default seed and notifies. */
    fun loadDefault(source: Any? = null) = load(defaultTemplateSupplier(), source)

    /**
     * Sets a single entry. Passing `null` removes the key. No-op (and no
     * notification) when the value is unchanged.
     */
    fun setEntry(key: String, value: Any?, source: Any? = null) {
        // A null value always means removal, so setEntry never stores a null. Only load can put
        // null values in.
        if (value == null) {
            if (!template.containsKey(key)) return
            template.remove(key)
        } else {
            if (template[key] == value) return
            template[key] = value
        }
        notifyChanged(source)
    }

    /**
     * Groups several mutations into ONE change notification on completion —
     * listeners fire once at the outermost [batch] exit, or not at all when the
     * block made no change. Nested calls join the outer batch.
     */
    fun batch(source: Any? = null, mutations: () -> Unit) {
        if (batching) {
            // The nested source is ignored; the outermost call's source is the one reported.
            mutations()                 // nested: the outermost call notifies
            return
        }
        batching = true
        // Reset at the outermost entry so a flag left from an earlier batch cannot cause a
        // spurious notification.
        batchDirty = false
        try {
            mutations()
        } finally {
            // Cleared before notifying, so the batch notifies even if mutations throws. Changes
            // that listeners then make notify on their own.
            batching = false
            if (batchDirty) notifyChanged(source)
        }
    }

    fun addListener(listener: (source: Any?) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (source: Any?) -> Unit) {
        listeners.remove(listener)
    }

    private fun notifyChanged(source: Any?) {
        if (batching) {
            batchDirty = true
            return
        }
        // Iterate a copy so a listener that (un)registers while handling an
        // event can't throw ConcurrentModificationException mid-dispatch.
        listeners.toList().forEach { it(source) }
    }
}
