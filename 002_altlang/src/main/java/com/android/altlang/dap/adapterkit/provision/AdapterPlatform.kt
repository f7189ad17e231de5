package com.android.altlang.dap.adapterkit.provision

/**
 * Normalizes the JVM's platform info into a canonical platform.
 */
object AdapterPlatform {
  enum class Os {
    MAC,
    LINUX,
    WINDOWS,
  }

  /** Maps an `os.name` string to the canonical platform, or null when it is not recognized. */
  fun normalizeOs(osName: String): Os? {
    val name = osName.lowercase()
    // Mac is checked before Windows because "darwin" contains "win".
    return when {
      "mac" in name || "darwin" in name -> Os.MAC
      "win" in name -> Os.WINDOWS
      "linux" in name || "nux" in name || "nix" in name -> Os.LINUX
      else -> null
    }
  }
}
