/*
 * Holds the persisted properties of a function breakpoint: the function name and the hit
 * condition, both empty strings by default.
 */
package com.android.altlang.dap.core.breakpoints

import com.intellij.util.xmlb.XmlSerializerUtil
import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.xdebugger.breakpoints.XBreakpointProperties

class DapFunctionBreakpointProperties : XBreakpointProperties<DapFunctionBreakpointProperties>() {
    @Attribute("functionName")
    var functionName: String = ""

    @Attribute("hitCondition")
    var hitCondition: String = ""

    override fun getState(): DapFunctionBreakpointProperties = this

    /**
     * Copies the serializable fields of state into this instance.
     */
    override fun loadState(state: DapFunctionBreakpointProperties) = XmlSerializerUtil.copyBean(state, this)
}
