/*
 * Resolves metadata for slash-separated property keys. A lookup first checks the lazily built map,
 * then a synthesized entry for known selector paths. If neither matches, it drops the outermost
 * scope/selector pair and retries, so a scoped property falls back to its unscoped form. The
 * selector sets built in the companion decide which segments count as scopes.
 */
package com.android.altlang.soong.soong

class SoongMetadata {
  companion object {
    /**
     * Selector names accepted under target that are not derived from the OS table below.
     */
    private val SPECIAL_TARGETS =
      listOf(
        "host",
        "android64",
        "android32",
        "bionic",
        "glibc",
        "musl",
        "linux",
        "host_linux",
        "not_windows",
        "arm_on_x86",
        "arm_on_x86_64",
        "native_bridge",
      )

    /**
     * Each OS lists whether it is a host and its arches; common_os has no arches, so it
     * contributes only its own name.
     */
    private val SOONG_OSES =
      listOf(
        SoongOs("linux_glibc", true, listOf("x86", "x86_64")),
        SoongOs("linux_musl", true, listOf("x86", "x86_64", "arm64", "arm")),
        SoongOs("darwin", true, listOf("arm64", "x86_64")),
        SoongOs("linux_bionic", true, listOf("arm64", "x86_64")),
        SoongOs("windows", true, listOf("x86", "x86_64")),
        SoongOs("android", false, listOf("arm", "arm64", "riscv64", "x86", "x86_64")),
        SoongOs("common_os", false, emptyList()),
      )

    /**
     * Combines OS names, OS_arch pairs and family aliases. Being a set, it keeps a single copy of
     * aliases that several OSes produce, such as linux_x86. For linux_musl with arm64 it adds
     * linux_musl_arm64, linux_arm64, host_linux_arm64 and musl_arm64.
     */
    val TARGET_SELECTORS =
      buildSet {
        addAll(SPECIAL_TARGETS)
        for (os in SOONG_OSES) {
          add(os.name)
          for (arch in os.arches) {
            add("${os.name}_$arch")
            if (os.isLinux()) {
              add("linux_$arch")
            }
            // android counts as Linux but is not a host, so it yields linux_arm but no
            // host_linux_arm.
            if (os.isLinux() && os.isHost) {
              add("host_linux_$arch")
            }
            if (os.isBionic()) {
              add("bionic_$arch")
            }
            if (os.name == "linux_glibc") {
              add("glibc_$arch")
            }
            if (os.name == "linux_musl") {
              add("musl_$arch")
            }
          }
        }
      }
    val ARCH_SELECTORS = setOf("arm", "arm64", "x86", "x86_64", "riscv64")
    val MULTILIB_SELECTORS = setOf("lib32", "lib64", "both", "first", "common")

    /**
     * One shared instance, so the lazy map is built at most once.
     */
    val service = SoongMetadata()

    fun getMetadata(key: String) = service.getMetadata(key)
  }

  /**
   * Returns the first match while peeling scopes. For cc_library/target/android/arch/arm/srcs it
   * tries the full key, then cc_library/arch/arm/srcs, then cc_library/srcs. It returns null once
   * no scope pair is left to strip.
   */
  private fun getMetadata(key: String): Map<String, Metadata>? {
    var k: String? = key
    while (k != null) {
      val v = map[k]
      if (v != null) return v
      // Also pretend that target-only properties exist.
      val synthv = getSyntheticProperty(k)
      if (synthv != null) return synthv
      k = stripOutermostScope(k)
    }
    return null
  }

  /**
   * Only keys of three or four segments with a recognised scope word match; the first segment is
   * never inspected. Each result is keyed by the empty string.
   */
  private fun getSyntheticProperty(key: String): Map<String, Metadata>? {
    val parts = key.split('/')
    if (parts.size < 2) return null
  
    if (parts.size == 3 && parts[1] == "target" && parts[2] in TARGET_SELECTORS) {
      val target = parts[2]
      return mapOf(
        "" to Property(
          target,
          emptyList(),
          "target",
          "",
          "Target-specific configuration for $target.",
          emptyList(),
          emptyList(),
          "",
          false
        )
      )
    } else if (parts.size == 3 && parts[1] == "arch" && parts[2] in ARCH_SELECTORS) {
      val arch = parts[2]
      return mapOf(
        "" to Property(
          arch,
          emptyList(),
          "arch",
          "",
          "Architecture-specific configuration for $arch.",
          emptyList(),
          emptyList(),
          "",
          false
        )
      )
    } else if (parts.size == 3 && parts[1] == "multilib" && parts[2] in MULTILIB_SELECTORS) {
      val flavor = parts[2]
      return mapOf(
        "" to Property(
          flavor,
          emptyList(),
          "multilib",
          "",
          "Multilib target configuration for $flavor.",
          emptyList(),
          emptyList(),
          "",
          false
        )
      )
    } else if (
      parts.size == 4 && parts[1] == "multilib" && parts[2] in MULTILIB_SELECTORS
    ) {
      // Four-segment multilib keys yield only suffix and stem; any other name falls through to
      // null.
      val name = parts[3]
      if (name == "suffix" || name == "stem") {
        val description = if (name == "suffix") {
          "Suffix appended to target output for this multilib variant."
        } else {
          "Base file name of target output for this multilib variant."
        }
        return mapOf(
          "" to Property(
            name,
            emptyList(),
            "string",
            "",
            description,
            emptyList(),
            emptyList(),
            "",
            false
          )
        )
      }
    } else if (parts.size == 3 && parts[1] == "test_options" && parts[2] == "unit_test") {
      // This is the only entry typed bool, and it passes "false" where the others pass an empty
      // string.
      return mapOf(
        "" to Property(
          "unit_test",
          emptyList(),
          "bool",
          "",
          "Whether this test is a host unit test that can run without device infrastructure.",
          emptyList(),
          emptyList(),
          "false",
          false
        )
      )
    }
  
    return null
  }

  // Removes the first scope/selector pair (such as target/android) that is not the last pair of the key.
  private fun stripOutermostScope(key: String): String? {
    val parts = key.split('/')
  
    // Starting at 1 keeps the first segment, and stopping before size-2 leaves a pair that ends
    // the key. So a/target/android yields null, while a/target/android/srcs yields a/srcs.
    for (i in 1 until parts.size - 2) {
      val scope = parts[i]
      val value = parts[i + 1]
      val isScopeMarker = (
        (scope == "target" && value in TARGET_SELECTORS) ||
        (scope == "arch" && value in ARCH_SELECTORS) ||
        (scope == "multilib" && value in MULTILIB_SELECTORS)
      )
      
      if (isScopeMarker) {
        // Only the leftmost marker is removed per call; getMetadata calls again to strip the rest.
        return (parts.subList(0, i) + parts.subList(i + 2, parts.size)).joinToString("/")
      }
    }
    return null
  }

  /**
   * Built on the first lookup, so read() and index() do not run until a key is queried.
   */
  private val map: Map<String, Map<String, Metadata>> by lazy {
    val properties = read()

    index(properties)
  }
}
