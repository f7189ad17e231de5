package com.android.altlang.dap.core.session

/**
 * Source path prefixes as the IDE sees them, each paired with the prefix the adapter sees; the
 * first matching pair wins.
 */
class DapPathRemap(val mappings: List<Pair<String, String>> = emptyList()) {
  fun toAdapter(localPath: String): String = remap(localPath, mappings)

  fun toLocal(adapterPath: String): String = remap(adapterPath, mappings.map { (local, adapter) -> adapter to local })

  private fun remap(path: String, pairs: List<Pair<String, String>>): String {
    for ((from, to) in pairs) {
      val prefix = from.trimEnd('/')
      if (path == prefix || path.startsWith("$prefix/")) return to.trimEnd('/') + path.substring(prefix.length)
    }
    return path
  }
}
