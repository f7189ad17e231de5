/*
 * Holds the data persisted with a line breakpoint: an optional column and a string map serialized
 * as attribute entries with name and value.
 */
package com.android.altlang.dap.core.breakpoints

import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.XMap
import com.intellij.xdebugger.breakpoints.XBreakpointProperties

/**
 * Сохраняемые свойства брейкпоинта
 */

class DapBreakpointProperties : XBreakpointProperties<DapBreakpointProperties>() {
    @Attribute("column")
    var column: Int? = null

    @field:XMap(entryTagName = "attribute", keyAttributeName = "name", valueAttributeName = "value")
    val attributes: MutableMap<String, String> = mutableMapOf()

    fun getAttribute(key: String): String? = attributes[key]

    fun setAttribute(key: String, value: String?) {
        // Passing null deletes the key, so a stored value is never null.
        if (value == null) attributes.remove(key) else attributes[key] = value
    }

    /**
     * Returns itself, so serialization reads the live fields.
     */
    override fun getState(): DapBreakpointProperties = this

    /**
     * Replaces rather than merges: attributes absent from state are dropped.
     */
    override fun loadState(state: DapBreakpointProperties) {
        column = state.column
        attributes.clear()
        attributes.putAll(state.attributes)
    }
}
