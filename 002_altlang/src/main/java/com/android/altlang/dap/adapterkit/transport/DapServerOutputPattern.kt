package com.android.altlang.dap.adapterkit.transport

/**
 * A pattern for a debugger-adapter launcher's startup-readiness line.
 *
 * Pattern shape: literal text with one required [PORT_PLACEHOLDER] and an
 * optional [ADDRESS_PLACEHOLDER]. All other text, including regex
 * metacharacters, is escaped, so a literal `.` stays a literal dot.
 */
class DapServerOutputPattern(
  internal val pattern: String,
) {
  init {
    require(PORT_PLACEHOLDER in pattern) { "Pattern must contain $PORT_PLACEHOLDER (got: \"$pattern\")" }
    require(pattern.indexOf(PORT_PLACEHOLDER) == pattern.lastIndexOf(PORT_PLACEHOLDER)) {
      "Pattern may contain $PORT_PLACEHOLDER once"
    }
    require(pattern.indexOf(ADDRESS_PLACEHOLDER) == pattern.lastIndexOf(ADDRESS_PLACEHOLDER)) {
      "Pattern may contain $ADDRESS_PLACEHOLDER once"
    }
  }

  /**
   * Declared after the init block, so the placeholder checks run before compiling.
   */
  private val regex = compile(pattern)
  private val hasAddress = ADDRESS_PLACEHOLDER in pattern

  /** Address + port (address null when the pattern has no [ADDRESS_PLACEHOLDER]). */
  data class Extraction(internal val address: String?, internal val port: Int)

  internal fun extract(line: String): Extraction? {
    /**
     * find, not a full match, so the readiness text may sit anywhere within the line.
     */
    val m = regex.find(line) ?: return null
    val portStr = m.groups[PORT_GROUP]?.value ?: return null
    /**
     * Zero, values above 65535 and digit runs that overflow Int all give null.
     */
    val port = portStr.toIntOrNull()?.takeIf { it in 1..MAX_PORT } ?: return null
    /**
     * Looking up a group name the regex lacks throws, hence the hasAddress guard.
     */
    val address = if (hasAddress) m.groups[ADDRESS_GROUP]?.value else null
    return Extraction(address = address, port = port)
  }

  override fun toString(): String = "DapServerOutputPattern(\"$pattern\")"

  private companion object {
    /** Optional literal placeholder (at most once) for a host/IP capture. */
    const val ADDRESS_PLACEHOLDER: String = "\${address}"

    /** Literal placeholder the pattern must contain exactly once. */
    const val PORT_PLACEHOLDER: String = "\${port}"

    const val ADDRESS_GROUP = "address"
    const val PORT_GROUP = "port"

    const val MAX_PORT = 65535

    /** Compiles [pattern], escaping everything except the placeholders. */
    fun compile(pattern: String): Regex {
      val sb = StringBuilder()
      var rest = pattern
      while (rest.isNotEmpty()) {
        // A missing placeholder gets Int.MAX_VALUE so it never wins the comparison below.
        val addrIdx = rest.indexOf(ADDRESS_PLACEHOLDER).let { if (it >= 0) it else Int.MAX_VALUE }
        val portIdx = rest.indexOf(PORT_PLACEHOLDER).let { if (it >= 0) it else Int.MAX_VALUE }
        if (addrIdx == Int.MAX_VALUE && portIdx == Int.MAX_VALUE) {
          sb.append(Regex.escape(rest))
          break
        }
        if (addrIdx < portIdx) {
          sb.append(Regex.escape(rest.take(addrIdx)))
          // Matches word characters, dots and hyphens, so addresses containing colons do not
          // match.
          sb.append("(?<$ADDRESS_GROUP>[\\w.-]+)")
          rest = rest.substring(addrIdx + ADDRESS_PLACEHOLDER.length)
        } else {
          sb.append(Regex.escape(rest.take(portIdx)))
          sb.append("(?<$PORT_GROUP>\\d+)")
          rest = rest.substring(portIdx + PORT_PLACEHOLDER.length)
        }
      }
      return Regex(sb.toString())
    }
  }
}
