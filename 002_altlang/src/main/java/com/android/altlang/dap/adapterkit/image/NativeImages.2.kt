package com.android.altlang.dap.adapterkit.image

/** Lower-case hex (no `0x`), zero-padded to each byte's two digits. */
fun ByteArray.toLowerHex(): String =
  joinToString(separator = "") { byte -> "%02x".format(byte) }
