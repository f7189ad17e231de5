@file:JvmName("DapRegistryKt")

package com.android.altlang.dap.core.run

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.util.application

internal fun getDapRegistry(): DapRegistry = DapRegistry.instance

/**
 * Read an EP's registered extensions, returning an empty list when the
 * application, its extension area or the extension point is not available.
 */
fun <T> ExtensionPointName<T>.safeList(): List<T> {
    // With no application or an undeclared extension point, callers get an empty list rather than
    // an error.
    val area = application?.extensionArea ?: return emptyList()
    return if (area.hasExtensionPoint(this)) extensionList else emptyList()
}

internal val dapRegistry: DapRegistry
    @JvmName("dapRegistry") get() = DapRegistry.instance
