package com.android.altlang.lldb

import com.android.sdklib.devices.Abi

internal object LldbTargetAbiPolicy {
  /**
   * A null or non-ARM ABI yields no post-run commands.
   */
  fun createPostRunCommands(abi: Abi?): List<String> =
    when (abi) {
      Abi.ARMEABI, Abi.ARMEABI_V7A, Abi.ARM64_V8A ->
        // On ARM ABIs, display `signed char *` values as C strings.
        listOf("type format add -f c-string \"signed char *\"")
      else -> emptyList()
    }
}
