/*
 * Private CoroutineScopeCache key for an AdbLogger, labelled LldbServerDeviceUtilsLogger.
 */
package com.android.altlang.lldb

import com.android.adblib.AdbLogger
import com.android.adblib.CoroutineScopeCache

private object LoggerKey : CoroutineScopeCache.Key<AdbLogger>("LldbServerDeviceUtilsLogger")
