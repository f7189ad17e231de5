/*
 * Describes one operating system variant, its host flag and its architectures, used to derive
 * target selectors.
 */
package com.android.altlang.soong.soong

internal class SoongOs( val name: String, val isHost: Boolean, val arches: List<String> ) {
  /**
   * android and every linux_ name count as Linux.
   */
  fun isLinux(): Boolean = name == "android" || name == "linux_glibc" || name == "linux_bionic" || name == "linux_musl"
  fun isBionic(): Boolean = name == "android" || name == "linux_bionic"
}
