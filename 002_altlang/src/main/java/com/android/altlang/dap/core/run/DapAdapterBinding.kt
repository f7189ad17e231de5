package com.android.altlang.dap.core.run

import com.intellij.util.xmlb.annotations.Attribute

/**
 * Serializable binding of a debug adapter to one or more language ids.
 */
public class DapAdapterBinding {
    @Attribute("adapterId")
    public var adapterId: String = ""

    /** Comma-separated language ids this binding applies to. */
    @Attribute("languageIds")
    public var languageIds: String = ""

    /**
     * Comma-separated language ids for which this binding claims [adapterId] as the **default**
     * debug adapter. See [isDefaultFor].
     */
    @Attribute("defaultForLanguageIds")
    public var defaultForLanguageIds: String = ""

    public fun languageIdList(): List<String> = splitIds(languageIds)

    /** True when this binding claims [adapterId] as the default debug adapter for [languageId]. */
    public fun isDefaultFor(languageId: String): Boolean = languageId in splitIds(defaultForLanguageIds)

    /**
     * Entries are trimmed and blanks dropped, so " a, ,b " gives [a, b]. An empty or all-comma
     * string gives an empty list, so isDefaultFor is then false.
     */
    private fun splitIds(value: String): List<String> =
        value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
