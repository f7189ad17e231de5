package com.android.altlang.dap.adapterkit.image

/**
 * The structured identity a native image embeds in its load commands/segments.
 *
 * - [buildIds] — every embedded identity that applies to this image (lowercase hex). Most images
 *   have exactly one; a fat/universal Mach-O lists one per slice, so a build-id matching **any**
 *   slice matches. For a Mach-O, the `LC_UUID` 16 bytes as a 32-character lowercase hex.
 * - [soname] — an ELF dynamic-section `DT_SONAME`, when present.
 * - [needed] — ELF dynamic-section `DT_NEEDED` entries. Mach-O leaves this empty.
 * - [debugLink] — the `.gnu_debuglink` target, when present.
 * - [hasDebugInfo] — whether the image's **own** embedded DWARF is present.
 */
data class NativeImageIdentity(
    val format: Format,
    val buildIds: List<String>,
    val debugLink: String?,
    val hasDebugInfo: Boolean,
    val soname: String? = null,
    val needed: List<String> = emptyList(),
    val is64Bit: Boolean = false,
) {
    /** The first of [buildIds], or null if there is none. */
    val buildId: String? get() = buildIds.firstOrNull()

    /** Whether [buildId], lowercased, is one of [buildIds]. */
    fun matches(buildId: String): Boolean = buildId.lowercase() in buildIds

    /**
     * Only these two values are produced: NativeImages returns null for any other magic, and the
     * Mach-O reader sets MACH_O even for a fat container.
     */
    enum class Format { ELF, MACH_O }
}
