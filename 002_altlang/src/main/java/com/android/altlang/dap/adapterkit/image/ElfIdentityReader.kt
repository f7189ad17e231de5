package com.android.altlang.dap.adapterkit.image

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException

internal object ElfIdentityReader {
    private val ELF_MAGIC: ByteArray =
        byteArrayOf(0x7F.toByte(), 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte())

    // e_ident layout
    private const val IDENT_LENGTH = 16
    private const val EI_CLASS = 4
    private const val EI_DATA = 5
    private const val ELFCLASS32 = 1
    private const val ELFCLASS64 = 2
    private const val ELFDATA2LSB = 1
    private const val ELFDATA2MSB = 2

    // ELF header field offsets
    private const val EHDR32_LENGTH = 52
    private const val EHDR64_LENGTH = 64
    private const val E_PHOFF32 = 28
    private const val E_SHOFF32 = 32
    private const val E_PHENTSIZE32 = 42
    private const val E_PHNUM32 = 44
    private const val E_SHENTSIZE32 = 46
    private const val E_SHNUM32 = 48
    private const val E_SHSTRNDX32 = 50
    private const val E_PHOFF64 = 32
    private const val E_SHOFF64 = 40
    private const val E_PHENTSIZE64 = 54
    private const val E_PHNUM64 = 56
    private const val E_SHENTSIZE64 = 58
    private const val E_SHNUM64 = 60
    private const val E_SHSTRNDX64 = 62

    // Section header fields (section-based scanning path)
    private const val SHDR32_LENGTH = 40
    private const val SHDR64_LENGTH = 64
    private const val SH_OFFSET32 = 16
    private const val SH_SIZE32 = 20
    private const val SH_LINK32 = 24
    private const val SH_OFFSET64 = 24
    private const val SH_SIZE64 = 32
    private const val SH_LINK64 = 40
    private const val SHT_NOTE = 7

    // SHT_DYNAMIC section type
    private const val SHT_DYNAMIC = 6

    // Program header fields
    private const val PHDR32_LENGTH = 32
    private const val PHDR64_LENGTH = 56
    private const val P_OFFSET32 = 4
    private const val P_VADDR32 = 8
    private const val P_FILESZ32 = 16
    private const val P_MEMSZ32 = 20
    private const val P_OFFSET64 = 8
    private const val P_VADDR64 = 16
    private const val P_FILESZ64 = 32
    private const val P_MEMSZ64 = 40
    private const val PT_LOAD = 1
    private const val PT_DYNAMIC = 2
    private const val PT_NOTE = 4

    // Dynamic section tags
    private const val DT_NULL = 0L
    private const val DT_NEEDED = 1L
    private const val DT_STRTAB = 5L
    private const val DT_STRSZ = 10L
    private const val DT_SONAME = 14L

    private const val NOTE_HEADER_LENGTH = 12
    private const val GNU_NOTE_OWNER = "GNU"
    private const val NT_GNU_BUILD_ID = 3
    private const val DEBUG_LINK_SECTION = ".gnu_debuglink"
    private const val DEBUG_INFO_SECTION = ".debug_info"
    private const val ZDEBUG_INFO_SECTION = ".zdebug_info"

    private const val MAX_STRTAB = 16 * 1024 * 1024L
    private const val MAX_NOTES = 64 * 1024L      // 64 KB cap for note sections / PT_NOTE
    private const val MAX_DYNAMIC = 64 * 1024L    // 64 KB cap for .dynamic / PT_DYNAMIC
    private const val MAX_DEBUGLINK = 4 * 1024L

    // Read ELF identity through random access on ImageBytes, without loading the whole file.
    internal fun read(bytes: ImageBytes): NativeImageIdentity? {
        val ident = bytes.read(0, IDENT_LENGTH) ?: return null
        val is64 = when (ident[EI_CLASS].toInt()) {
            ELFCLASS32 -> false
            ELFCLASS64 -> true
            else -> return null
        }
        val order = when (ident[EI_DATA].toInt()) {
            ELFDATA2LSB -> ByteOrder.LITTLE_ENDIAN
            ELFDATA2MSB -> ByteOrder.BIG_ENDIAN
            else -> return null
        }
        val headerLength = if (is64) EHDR64_LENGTH else EHDR32_LENGTH
        val header = ByteBuffer.wrap(
            bytes.read(0, headerLength) ?: return null,
        ).order(order)
        val layout = Layout(is64 = is64, order = order)

        // Section-based scan (BuildID, .gnu_debuglink, .debug_info, AND the matching
        // .dynamic section for DT_SONAME and DT_NEEDED). All three use the same
        // section-header table. Populate host-side fields when available.
        val sectionResult = scanSections(bytes, header, layout, is64, order)

        // Fall back to program-header scan for values not already found via sections.
        val segmentResult = scanSegments(
            bytes, header, layout, is64, order,
            sectionResult.buildId,
            sectionResult.soname,
            sectionResult.needed,
        )

        return NativeImageIdentity(
            format = NativeImageIdentity.Format.ELF,
            buildIds = listOfNotNull(segmentResult.buildId),
            debugLink = sectionResult.debugLink,
            hasDebugInfo = sectionResult.hasDebugInfo,
            soname = segmentResult.soname,
            needed = segmentResult.needed,
            is64Bit = is64,
        )
    }

    private class SectionScanResult(
        val buildId: String?,
        val debugLink: String?,
        val hasDebugInfo: Boolean,
        val soname: String?,
        val needed: List<String>,
    )

    private class SegmentScanResult(
        val buildId: String?,
        val soname: String?,
        val needed: List<String>,
    )

    // Scan the section header table (and the `.dynamic` SHT_DYNAMIC section if present)
    // for everything that can be derived from sections alone. Returns null/empty fields if the ELF
    // was stripped or does not contain that data. The caller uses the segment fallback
    // (PT_NOTE / PT_DYNAMIC) when these come back null/empty.
    private fun scanSections(
        bytes: ImageBytes,
        header: ByteBuffer,
        layout: Layout,
        is64: Boolean,
        order: ByteOrder,
    ): SectionScanResult {
        /**
         * Counts and offsets are masked to unsigned. A zero count, offset or entry size means
         * there is no usable table.
         */
        val shCount = header.getShort(if (is64) E_SHNUM64 else E_SHNUM32).toInt() and 0xFFFF
        val shOffset = if (is64) header.getLong(E_SHOFF64) else header.getInt(E_SHOFF32).toLong() and 0xFFFFFFFFL
        val shEntSize = header.getShort(if (is64) E_SHENTSIZE64 else E_SHENTSIZE32).toInt() and 0xFFFF
        if (shCount == 0 || shOffset <= 0 || shEntSize <= 0) {
            return SectionScanResult(null, null, false, null, emptyList())
        }

        val shStringIndex = header.getShort(if (is64) E_SHSTRNDX64 else E_SHSTRNDX32).toInt() and 0xFFFF
        /**
         * Section headers that cannot be read are dropped rather than failing the whole scan.
         */
        val sections = (0 until shCount).mapNotNull { i ->
            layout.section(bytes, shOffset + i * shEntSize.toLong())
        }
        val shStrings = sections.getOrNull(shStringIndex)?.let { section ->
            bytes.read(section.offset, section.size.coerceAtMost(MAX_STRTAB).toInt())
        }

        var buildId: String? = null
        var debugLink: String? = null
        var hasDebugInfo = false
        var dynSection: Section? = null

        for (section in sections) {
            val name = shStrings?.let { cString(it, section.nameOffset) }
            // A note section that yields no build ID leaves buildId null, so later SHT_NOTE
            // sections are still tried. Note sections are never checked against the name
            // comparisons below.
            if (section.type == SHT_NOTE && buildId == null) {
                buildId = buildIdIn(bytes, section.offset, section.size, order)
                continue
            }
            // Only the first SHT_DYNAMIC section is kept.
            if (section.type == SHT_DYNAMIC && dynSection == null) {
                dynSection = section
                continue
            }
            if (name == DEBUG_LINK_SECTION) {
                debugLink = debugLinkIn(bytes, section.offset, section.size)
                continue
            }
            if (name == DEBUG_INFO_SECTION || name == ZDEBUG_INFO_SECTION) {
                hasDebugInfo = true
            }
        }

        // Parse DT_SONAME / DT_NEEDED from the `.dynamic` section.
        var soname: String? = null
        var needed = emptyList<String>()
        if (dynSection != null) {
            // sh_link of the dynamic section indexes its string table. An index outside the list
            // leaves soname and needed empty.
            val linkedStrings = sections.getOrNull(dynSection.link)
            if (linkedStrings != null) {
                val parsed = dynamicStringsIn(
                    bytes, dynSection.offset, dynSection.size,
                    linkedStrings.offset, linkedStrings.size,
                    is64, order,
                )
                soname = parsed?.soname
                needed = parsed?.needed.orEmpty()
            }
        }

        return SectionScanResult(buildId, debugLink, hasDebugInfo, soname, needed)
    }

    // Scan program headers as a fallback for fields that section scan did not populate.
    // PT_NOTE covers the BuildID; PT_DYNAMIC covers DT_SONAME / DT_NEEDED. If any field
    // is already filled, it is not overwritten.
    private fun scanSegments(
        bytes: ImageBytes,
        header: ByteBuffer,
        layout: Layout,
        is64: Boolean,
        order: ByteOrder,
        initialBuildId: String?,
        initialSoname: String?,
        initialNeeded: List<String>,
    ): SegmentScanResult {
        val phCount = header.getShort(if (is64) E_PHNUM64 else E_PHNUM32).toInt() and 0xFFFF
        val phOffset = if (is64) header.getLong(E_PHOFF64) else header.getInt(E_PHOFF32).toLong() and 0xFFFFFFFFL
        val phEntSize = header.getShort(if (is64) E_PHENTSIZE64 else E_PHENTSIZE32).toInt() and 0xFFFF
        if (phCount == 0 || phOffset <= 0 || phEntSize <= 0) {
            return SegmentScanResult(initialBuildId, initialSoname, initialNeeded)
        }

        // Collect program headers once; both PT_NOTE and PT_DYNAMIC scans share this list.
        val segments = (0 until phCount).mapNotNull { i ->
            layout.segment(bytes, phOffset + i * phEntSize.toLong())
        }

        var buildId = initialBuildId
        if (buildId == null) {
            for (segment in segments) {
                if (segment.type != PT_NOTE) continue
                buildId = buildIdIn(bytes, segment.offset, segment.size, order)
                if (buildId != null) break
            }
        }

        var soname = initialSoname
        var needed = initialNeeded
        // The PT_DYNAMIC fallback runs only when the section scan found neither a SONAME nor any
        // NEEDED entry. If it runs, it replaces both, possibly with null and empty.
        if (soname == null && needed.isEmpty()) {
            val dynSegment = segments.firstOrNull { it.type == PT_DYNAMIC }
            if (dynSegment != null) {
                val parsed = dynamicStringsFromProgramHeaders(
                    bytes, dynSegment, segments, is64, order,
                )
                soname = parsed?.soname
                needed = parsed?.needed.orEmpty()
            }
        }

        return SegmentScanResult(buildId, soname, needed)
    }

    // Parse the body of a PT_NOTE/SHT_NOTE segment and return the GNU build-id descriptor as hex.
    private fun buildIdIn(bytes: ImageBytes, offset: Long, size: Long, order: ByteOrder): String? {
        val noteBytes = bytes.read(offset, size.coerceAtMost(MAX_NOTES).toInt()) ?: return null
        val buffer = ByteBuffer.wrap(noteBytes).order(order)
        var position = 0
        // Each note is a 12-byte header of name size, descriptor size and type, followed by the
        // name and the descriptor, each padded to 4 bytes.
        while (position + NOTE_HEADER_LENGTH <= noteBytes.size) {
            val nameSize = buffer.getInt(position)
            val descSize = buffer.getInt(position + 4)
            val type = buffer.getInt(position + 8)
            if (nameSize < 0 || descSize < 0) break

            val nameStart = position + NOTE_HEADER_LENGTH
            val descStart = nameStart + nameSize.align4()
            val next = descStart + descSize.align4()
            // The next <= position check catches Int overflow from huge sizes, which would
            // otherwise stall or move the walk backwards.
            if (next > noteBytes.size || next <= position) break

            val name = String(noteBytes, nameStart, minOf(nameSize, noteBytes.size - nameStart), Charsets.US_ASCII)
                .trimEnd('\u0000')
            if (name == GNU_NOTE_OWNER &&
                type == NT_GNU_BUILD_ID && descSize > 0
            ) {
                // descStart + descSize is at most next, which is at most noteBytes.size, so the
                // copied range lies inside the buffer.
                return noteBytes.copyOfRange(descStart, descStart + descSize).toLowerHex()
            }
            position = next
        }
        return null
    }

    // Parse a `.gnu_debuglink` section, which starts with a NUL-terminated file name.
    private fun debugLinkIn(bytes: ImageBytes, offset: Long, size: Long): String? {
        val linkBytes = bytes.read(offset, size.coerceAtMost(MAX_DEBUGLINK).toInt()) ?: return null
        // An empty file name is reported as null.
        return cString(linkBytes, 0)?.takeIf { it.isNotEmpty() }
    }

    private class DynamicStrings(
        val soname: String?,
        val needed: List<String>,
    )

    // Parse the SHT_DYNAMIC section body and resolve SONAME / NEEDED against a known
    // string table. `strOffset` and `strSize` come from the section's `sh_link` neighbor.
    private fun dynamicStringsIn(
        bytes: ImageBytes,
        dynOffset: Long, dynSize: Long,
        strOffset: Long, strSize: Long,
        is64: Boolean, order: ByteOrder,
    ): DynamicStrings? {
        val dynBytes = bytes.read(dynOffset, dynSize.coerceAtMost(MAX_DYNAMIC).toInt()) ?: return null
        val entries = parseDynamicEntries(dynBytes, is64, order) ?: return null
        val strBytes = bytes.read(strOffset, strSize.coerceAtMost(MAX_STRTAB).toInt()) ?: return null
        return resolveDynamicStrings(strBytes, entries)
    }

    // Parse the PT_DYNAMIC segment body and resolve SONAME / NEEDED. On disk, DT_STRTAB carries
    // a virtual address (vaddr). We map it to a file offset via PT_LOAD and bound the size with
    // DT_STRSZ, falling back to the remaining file if absent.
    private fun dynamicStringsFromProgramHeaders(
        bytes: ImageBytes,
        dynSegment: Segment,
        segments: List<Segment>,
        is64: Boolean,
        order: ByteOrder,
    ): DynamicStrings? {
        val dynBytes = bytes.read(dynSegment.offset, dynSegment.size.coerceAtMost(MAX_DYNAMIC).toInt()) ?: return null
        val entries = parseDynamicEntries(dynBytes, is64, order) ?: return null
        val strtabVaddr = entries.strtabVaddr
        // DT_STRTAB is a virtual address. It is mapped through the PT_LOAD segment whose [vaddr,
        // vaddr + filesz) contains it. For example, a segment with vaddr 0x10000 and offset 0 maps
        // 0x10400 to 0x400. With no matching segment, the address itself is used as the file
        // offset.
        val strtabOffset = segments.firstOrNull { seg ->
            seg.type == PT_LOAD && strtabVaddr >= seg.vaddr && strtabVaddr < seg.vaddr + seg.size
        }?.let { seg -> seg.offset + (strtabVaddr - seg.vaddr) } ?: strtabVaddr

        if (strtabOffset < 0 || strtabOffset >= bytes.size) return null
        val available = bytes.size - strtabOffset
        // DT_STRSZ is clamped to the bytes left in the file. Without it, the rest of the file is
        // used. The read is then limited to 16 MiB.
        val strtabSize = entries.strtabSize?.coerceAtMost(available) ?: available
        val strBytes = bytes.read(strtabOffset, strtabSize.coerceIn(0, MAX_STRTAB).toInt()) ?: return null
        return resolveDynamicStrings(strBytes, entries)
    }

    private fun resolveDynamicStrings(
        strBytes: ByteArray,
        entries: DynamicEntries,
    ): DynamicStrings {
        return DynamicStrings(
            soname = entries.sonameOffset?.let { cString(strBytes, it) },
            needed = entries.neededOffsets.mapNotNull { off -> cString(strBytes, off) },
        )
    }

    // Resolve DT_SONAME from a process's `.dynamic` section, reading memory on demand through
    // `read(address, size)`. Addresses below `regionStart` are treated as relative to it.
    // A failed read yields null; cancellation is rethrown.
    suspend fun sonameFromProcess(
        read: suspend (address: ULong, size: Int) -> ByteArray,
        header: ByteArray,
        regionStart: ULong,
    ): String? {
        val info = readDynamicHeaderInfo(header) ?: return null
        // PT_DYNAMIC sizes outside 1 byte to 64 KiB, or negative addresses, are rejected before
        // any memory is read.
        if (info.size !in 1..MAX_DYNAMIC || info.vaddr < 0) return null

        // A PT_DYNAMIC address at or above regionStart is taken as absolute; a lower one is an
        // offset into the region. For example, regionStart 0x70000000 and vaddr 0x2000 give
        // 0x70002000.
        val dynAddr: ULong = if (info.vaddr.toULong() >= regionStart) {
            info.vaddr.toULong()
        } else {
            regionStart + info.vaddr.toULong()
        }
        // Every read failure turns into null except CancellationException, which is rethrown so
        // coroutine cancellation still reaches the caller.
        val dynBytes = try {
            read(dynAddr, info.size.toInt())
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            return null
        }

        val entries = parseDynamicEntries(dynBytes, info.is64, info.order)
            ?: return null
        val sonameOffset = entries.sonameOffset ?: return null
        // The SONAME offset must not be negative, must be at most 16 MiB, and must be below
        // DT_STRSZ when the dynamic section declares it.
        if (sonameOffset < 0 || sonameOffset > MAX_STRTAB ||
            entries.strtabVaddr < 0 ||
            (entries.strtabSize != null && sonameOffset >= entries.strtabSize)
        ) {
            return null
        }

        // DT_STRTAB is resolved against regionStart the same way as the PT_DYNAMIC address, then
        // the SONAME offset is added.
        val strAddr: ULong = if (entries.strtabVaddr.toULong() >= regionStart) {
            entries.strtabVaddr.toULong() + sonameOffset.toULong()
        } else {
            regionStart + entries.strtabVaddr.toULong() + sonameOffset.toULong()
        }
        val str = try {
            // A fixed 256-byte window is read, so a SONAME with no NUL inside it comes back cut to
            // 256 characters.
            read(strAddr, 256)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            return null
        }
        return cString(str, 0)
    }

    // Minimal ELF header info the caller needs in order to read the process's `.dynamic` section.
    // `vaddr`/`size` describe the PT_DYNAMIC program header as found in the header bytes
    // and may be relative to the mapped region rather than an absolute address.
    // The caller resolves against `regionStart` when required.
    data class DynamicHeaderInfo(
        val vaddr: Long,
        val size: Long,
        val is64: Boolean,
        val order: ByteOrder,
    )

    // Parse toybox head multi-file output from one read and recover its boundaries by content.
    //
    // Text format:
    //   `==> <path> <==\n<head-prefix>\n==> <nextpath> <==\n<head-prefix>\n`
    // `head-prefix` is capped at `maxLen` bytes. We partition directly on the byte array.
    fun parseToyboxHeadOutput(
        rawBytes: ByteArray,
        maxLen: Int,
        out: MutableMap<String, ByteArray>,
    ) {
        val sectionMarker = "==> ".toByteArray(Charsets.US_ASCII)
        val pathCloser = " <==\n".toByteArray(Charsets.US_ASCII)
        val nextSectionMarker = "\n${String(sectionMarker, Charsets.US_ASCII)}".toByteArray(Charsets.US_ASCII)

        var sectionStart = 0
        while (sectionStart < rawBytes.size) {
            val pathStart = rawBytes.indexOfSequence(sectionMarker, sectionStart)
            if (pathStart == -1) break
            val pathClose = rawBytes.indexOfSequence(pathCloser, pathStart + sectionMarker.size)
            if (pathClose == -1) break
            val path = String(
                rawBytes,
                pathStart + sectionMarker.size,
                pathClose - (pathStart + sectionMarker.size),
                Charsets.UTF_8,
            )
            val dataStart = pathClose + pathCloser.size
            // Boundary between section content and next section header:
            //   (a) end-of-stream exactly at maxLen
            //   (b) the bytes right after the cap are `\n==> `
            //   (c) the bytes right after the cap are `==> `
            // Otherwise, search for a `\n==> `, then a `==> `, that starts before the cap, and end
            // the section there, or at the cap if neither is found.
            val capEnd: Int
            val nextSectionStart: Int
            // Cases are tried in order. A prefix that fills exactly maxLen bytes is recognised by
            // what follows the cap. A shorter prefix is found by searching inside the cap.
            when {
                dataStart + maxLen == rawBytes.size -> {
                    capEnd = rawBytes.size
                    nextSectionStart = capEnd
                }
                // For example, with maxLen 4 and "abcd\n==> x <==\n", the section is "abcd" and
                // the next search starts at "==> ", past the newline.
                startsWith(rawBytes, dataStart + maxLen, nextSectionMarker) -> {
                    capEnd = dataStart + maxLen
                    // The +1 skips the newline that separates this prefix from the next header.
                    nextSectionStart = capEnd + 1
                }
                startsWith(rawBytes, dataStart + maxLen, sectionMarker) -> {
                    capEnd = dataStart + maxLen
                    nextSectionStart = capEnd
                }
                else -> {
                    // A prefix shorter than maxLen ends where the separating "\n==> " starts, so
                    // its trailing newline is not stored. For example, "ab\n==> " stores "ab".
                    val searchEnd = minOf(rawBytes.size, dataStart + maxLen)
                    // A marker that starts before the cap may end past it.
                    val nextSection = rawBytes.indexOfSequence(nextSectionMarker, dataStart, searchEnd + nextSectionMarker.size - 1)
                    if (nextSection != -1) {
                        capEnd = nextSection
                        nextSectionStart = nextSection + 1
                    } else {
                        val ambiguous = rawBytes.indexOfSequence(sectionMarker, dataStart, searchEnd + sectionMarker.size - 1)
                        // With no marker before the cap or the end of the data, the section runs
                        // to that limit.
                        capEnd = if (ambiguous != -1) ambiguous else searchEnd
                        nextSectionStart = capEnd
                    }
                }
            }
            out[path] = rawBytes.copyOfRange(dataStart, capEnd)
            sectionStart = nextSectionStart
        }
    }

    private fun startsWith(bytes: ByteArray, offset: Int, prefix: ByteArray): Boolean {
        // An offset whose prefix would run past the end gives false, so the cap-boundary cases
        // never match near the end of the data.
        if (offset < 0 || offset + prefix.size > bytes.size) return false
        return prefix.indices.all { bytes[offset + it] == prefix[it] }
    }

    private fun ByteArray.indexOfSequence(pattern: ByteArray, startIndex: Int = 0, endIndex: Int = size): Int {
        // An empty pattern matches at startIndex.
        if (pattern.isEmpty()) return startIndex
        // endIndex is exclusive and bounds the end of the whole match, not just its start. If
        // maxIdx is below startIndex the loop is empty and -1 is returned.
        val maxIdx = minOf(size - pattern.size, endIndex - pattern.size)
        outer@ for (i in startIndex..maxIdx) {
            for (j in pattern.indices) {
                if (this[i + j] != pattern[j]) continue@outer
            }
            return i
        }
        return -1
    }

    // Locate the PT_DYNAMIC program header in in-memory ELF header bytes.
    // Returns null if the magic, class or data encoding is invalid, or no PT_DYNAMIC entry
    // lies within the given bytes.
    fun readDynamicHeaderInfo(headerBytes: ByteArray): DynamicHeaderInfo? {
        if (!isElf(headerBytes)) return null
        val is64 = when (headerBytes.getOrNull(EI_CLASS)?.toInt()) {
            ELFCLASS32 -> false
            ELFCLASS64 -> true
            else -> return null
        }
        val order = when (headerBytes.getOrNull(EI_DATA)?.toInt()) {
            ELFDATA2LSB -> ByteOrder.LITTLE_ENDIAN
            ELFDATA2MSB -> ByteOrder.BIG_ENDIAN
            else -> return null
        }
        val headerLength = if (is64) EHDR64_LENGTH else EHDR32_LENGTH
        if (headerBytes.size < headerLength) return null
        val header = ByteBuffer.wrap(headerBytes, 0, headerLength).order(order)
        val phCount = header.getShort(if (is64) E_PHNUM64 else E_PHNUM32).toInt() and 0xFFFF
        val phOffset = if (is64) header.getLong(E_PHOFF64) else header.getInt(E_PHOFF32).toLong() and 0xFFFFFFFFL
        val phEntSize = header.getShort(if (is64) E_PHENTSIZE64 else E_PHENTSIZE32).toInt() and 0xFFFF
        if (phCount == 0 || phOffset <= 0 || phEntSize <= 0) return null
        val phdrLength = if (is64) PHDR64_LENGTH else PHDR32_LENGTH
        val src = ByteBuffer.wrap(headerBytes).order(order)
        for (i in 0 until phCount) {
            val base = phOffset + i * phEntSize.toLong()
            // Only program headers lying wholly inside headerBytes are examined. The first one
            // past the end stops the search.
            if (base < 0 || base + phdrLength > headerBytes.size) break
            val off = base.toInt()
            if (src.getInt(off) == PT_DYNAMIC) {
                val vaddr = if (is64) src.getLong(off + P_VADDR64) else
                    src.getInt(off + P_VADDR32).toLong() and 0xFFFFFFFFL
                // p_memsz is used rather than p_filesz because the bytes are read from process
                // memory.
                val size = if (is64) src.getLong(off + P_MEMSZ64) else
                    src.getInt(off + P_MEMSZ32).toLong() and 0xFFFFFFFFL
                return DynamicHeaderInfo(vaddr, size, is64, order)
            }
        }
        return null
    }

    // Parse `.dynamic` entries up to DT_NULL, collecting DT_SONAME, DT_NEEDED, DT_STRTAB and
    // DT_STRSZ. Returns null when DT_STRTAB is missing or there is neither a SONAME nor a
    // NEEDED entry.
    fun parseDynamicEntries(
        dynBytes: ByteArray,
        is64: Boolean,
        order: ByteOrder,
    ): DynamicEntries? {
        val buffer = ByteBuffer.wrap(dynBytes).order(order)
        // Entries are tag and value pairs: 8 bytes for 32-bit ELF, 16 bytes for 64-bit.
        val entSize = if (is64) 16 else 8
        var sonameOffset: Long? = null
        var strtabVaddr: Long? = null
        var strtabSize: Long? = null
        val neededOffsets = ArrayList<Long>()
        var position = 0
        while (position + entSize <= dynBytes.size) {
            // 32-bit tags and values are zero-extended. 64-bit ones are signed, so a value with
            // the top bit set is negative.
            val tag = if (is64) buffer.getLong(position) else buffer.getInt(position).toLong() and 0xFFFFFFFFL
            val value = if (is64) buffer.getLong(position + 8) else buffer.getInt(position + 4).toLong() and 0xFFFFFFFFL
            if (tag == DT_NULL) break
            when (tag) {
                // Negative NEEDED offsets are dropped. Duplicates are kept in file order.
                DT_NEEDED -> if (value >= 0) neededOffsets.add(value)
                DT_SONAME -> sonameOffset = value
                DT_STRTAB -> strtabVaddr = value
                // A zero or negative DT_STRSZ is treated as absent.
                DT_STRSZ -> if (value > 0) strtabSize = value
            }
            position += entSize
        }
        val sVaddr = strtabVaddr ?: return null
        // Entries without a string table, or with nothing to resolve in it, give null so callers
        // can fall back.
        if (sonameOffset == null && neededOffsets.isEmpty()) return null
        return DynamicEntries(
            rawSonameOffset = sonameOffset ?: -1,
            strtabVaddr = sVaddr,
            neededOffsets = neededOffsets,
            strtabSize = strtabSize,
            sonameOffset = sonameOffset,
        )
    }

    data class DynamicEntries(
        val rawSonameOffset: Long,   // sonameOffset, or -1 when DT_SONAME is missing
        val strtabVaddr: Long,
        val neededOffsets: List<Long> = emptyList(),
        val strtabSize: Long? = null,
        val sonameOffset: Long? = rawSonameOffset.takeIf { it >= 0 },
    )

    // Read a NUL-terminated ASCII string at `start`; null if out of range or empty.
    fun cString(table: ByteArray, start: Long): String? {
        if (start < 0 || start >= table.size) return null
        return cString(table, start.toInt())
    }

    fun cString(table: ByteArray, start: Int): String? {
        if (start < 0 || start >= table.size) return null
        var end = start
        // Without a terminating NUL, the string runs to the end of the table.
        while (end < table.size && table[end] != 0.toByte()) end++
        val s = String(table, start, end - start, Charsets.US_ASCII)
        // An empty string at the offset is reported as null.
        return s.ifEmpty { null }
    }

    private class Layout(private val is64: Boolean, private val order: ByteOrder) {
        fun section(bytes: ImageBytes, at: Long): Section? {
            val sh = bytes.read(at, if (is64) SHDR64_LENGTH else SHDR32_LENGTH) ?: return null
            val buffer = ByteBuffer.wrap(sh).order(order)
            return if (is64) {
                Section(
                    nameOffset = buffer.getInt(0),
                    type = buffer.getInt(4),
                    offset = buffer.getLong(SH_OFFSET64),
                    size = buffer.getLong(SH_SIZE64),
                    link = buffer.getInt(SH_LINK64),
                )
            } else {
                Section(
                    nameOffset = buffer.getInt(0),
                    type = buffer.getInt(4),
                    offset = buffer.getInt(SH_OFFSET32).toLong() and 0xFFFFFFFFL,
                    size = buffer.getInt(SH_SIZE32).toLong() and 0xFFFFFFFFL,
                    link = buffer.getInt(SH_LINK32),
                )
            }
        }

        fun segment(bytes: ImageBytes, at: Long): Segment? {
            val ph = bytes.read(at, if (is64) PHDR64_LENGTH else PHDR32_LENGTH) ?: return null
            val buffer = ByteBuffer.wrap(ph).order(order)
            return if (is64) {
                Segment(
                    type = buffer.getInt(0),
                    offset = buffer.getLong(P_OFFSET64),
                    size = buffer.getLong(P_FILESZ64),
                    vaddr = buffer.getLong(P_VADDR64),
                )
            } else {
                Segment(
                    type = buffer.getInt(0),
                    offset = buffer.getInt(P_OFFSET32).toLong() and 0xFFFFFFFFL,
                    size = buffer.getInt(P_FILESZ32).toLong() and 0xFFFFFFFFL,
                    vaddr = buffer.getInt(P_VADDR32).toLong() and 0xFFFFFFFFL,
                )
            }
        }
    }

    private class Section(
        val nameOffset: Int,
        val type: Int,
        val offset: Long,
        val size: Long,
        val link: Int,
    )

    private class Segment(
        val type: Int,
        val offset: Long,
        val size: Long,
        val vaddr: Long,
    )

    // ELF files start with the 4-byte magic "\x7FELF".
    fun isElf(magic: ByteArray): Boolean = magic.size >= ELF_MAGIC.size &&
        magic[0] == ELF_MAGIC[0] &&
        magic[1] == ELF_MAGIC[1] &&
        magic[2] == ELF_MAGIC[2] &&
        magic[3] == ELF_MAGIC[3]

    /**
     * Rounds up to a multiple of 4: 0→0, 4→4, 5→8.
     */
    private fun Int.align4(): Int = (this + 3) and 3.inv()

    fun read(bytes: ByteArray): NativeImageIdentity? = NativeImages.read(bytes)
}
