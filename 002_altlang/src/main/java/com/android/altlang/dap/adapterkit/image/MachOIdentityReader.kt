package com.android.altlang.dap.adapterkit.image

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads the identity a Mach-O image (a thin image, or a fat image's slices) embeds in its load
 * commands.
 *
 * The matching identity is `LC_UUID`, as a 32-character lowercase no-dash hex. Multi-byte header
 * fields are read in their file byte order; the UUID is read as its bytes, which are a fixed
 * on-disk order independent of that. Here we only detect a `__DWARF` segment (for the
 * has-debug-info flag) and read fields at their documented offsets.
 *
 * The fat container slices are read too (its header is big-endian).
 */
@Suppress("MagicNumber") // Mach-O magics / command types / field offsets are documented constants.
object MachOIdentityReader {
    // Documented Mach-O / fat constants.
    private const val MH_MAGIC = 0xFEEDFACE.toInt() // 32-bit thin, native (big) endian
    private const val MH_CIGAM = 0xCEFAEDFE.toInt() // 32-bit thin, byte-swapped (little endian)
    private const val MH_MAGIC_64 = 0xFEEDFACF.toInt() // 64-bit thin, native (big) endian
    private const val MH_CIGAM_64 = 0xCFFAEDFE.toInt() // 64-bit thin, byte-swapped (little endian)
    private const val FAT_MAGIC = 0xCAFEBABE.toInt() // fat (universal), big-endian
    private const val FAT_MAGIC_64 = 0xCAFEBABF.toInt() // fat64 (universal), big-endian

    // A fat container is recognized by either magic; the slice decoding stays generic over 32/64.
    private val KNOWN_MAGICS =
        setOf(MH_MAGIC, MH_CIGAM, MH_MAGIC_64, MH_CIGAM_64, FAT_MAGIC, FAT_MAGIC_64)

    private const val FAT_HEADER_LENGTH = 8 // magic + nfat_arch
    private const val FAT_ARCH_LENGTH = 20 // fat_arch: cputype,subtype,offset,size,align
    private const val FAT_ARCH64_LENGTH = 32 // fat_arch_64: same + reserved

    /** A defensive cap on fat slices, against a hostile `nfat_arch`. */
    private const val MAX_FAT_SLICES = 16

    // mach_header (32-bit): 7 × u32. mach_header_64 adds a u32 reserved. Then the load commands.
    private const val MH_HEADER32_LENGTH = 28
    private const val MH_HEADER64_LENGTH = 32
    private const val MH_NCMDS = 16 // offset of ncmds within the header (same for 32/64)
    private const val MH_SIZEOFCMDS = 20 // offset of sizeofcmds within the header

    // Load command layout: u32 cmd, u32 cmdsize, then the command payload.
    private const val LC_HEADER_LENGTH = 8
    private const val LC_SEGMENT = 0x1 // 32-bit segment_command
    private const val LC_SEGMENT_64 = 0x19 // 64-bit segment_command_64
    private const val LC_UUID = 0x1B // uuid_command: LC_HEADER + 16-byte uuid

    /** `uuid_command` is LC_HEADER (8) + the 16-byte UUID. */
    private const val UUID_LENGTH = 16

    /** `segment_command{,_64}` carries a 16-byte segname right after the 8-byte LC header. */
    private const val SEGNAME_LENGTH = 16

    private const val DWARF_SEGMENT = "__DWARF"

    /** A defensive cap on a thin image's load commands, against a hostile `ncmds`. */
    private const val MAX_LOAD_COMMANDS = 4096

    /** A defensive cap on a thin image's load-command region, against a hostile `sizeofcmds`. */
    private const val MAX_LOAD_COMMANDS_BYTES = 1 shl 20 // 1 MiB

    /** Whether [magic] opens a Mach-O image (thin or fat), in either endianness. */
    fun isMachO(magic: ByteArray): Boolean =
        magic.size >= 4 &&
            ByteBuffer.wrap(magic).int in KNOWN_MAGICS

    /**
     * Reads the identity from [bytes]. A fat container is read slice-by-slice, each thin slice at its
     * own offset, and their identities unioned (a path matching any slice's build-id resolves);
     * a thin image is read directly. Returns null if no recognized Mach-O slice is found.
     */
    fun read(bytes: ImageBytes): NativeImageIdentity? {
        val magic = bytes.read(0L, 4) ?: return null
        // ByteBuffer reads big-endian by default, so a little-endian thin image shows up here as a
        // CIGAM value.
        val word = ByteBuffer.wrap(magic).int
        val slices: List<Long> =
            when (word) {
                FAT_MAGIC, FAT_MAGIC_64 -> fatSlices(bytes, is64 = word == FAT_MAGIC_64)
                else -> listOf(0L) // a thin image: the whole file
            }

        // Slices whose offset does not hold a thin Mach-O magic, or whose header or commands run
        // past the end, are dropped rather than failing the whole image.
        val thins = slices.mapNotNull { readThin(bytes, it) }
        if (thins.isEmpty()) return null
        // A slice without LC_UUID adds no build-id but can still set hasDebugInfo, so buildIds may
        // be empty while the result is non-null.
        return NativeImageIdentity(
            format = NativeImageIdentity.Format.MACH_O,
            buildIds = thins.mapNotNull { it.first },
            debugLink = null, // Mach-O has no .gnu_debuglink notion
            hasDebugInfo = thins.any { it.second },
        )
    }

    /** The thin-slice offsets listed in a fat container's (big-endian) header. */
    private fun fatSlices(bytes: ImageBytes, is64: Boolean): List<Long> {
        val header =
            bytes.read(0L, FAT_HEADER_LENGTH)?.let(ByteBuffer::wrap) ?: return emptyList()
        // A u32 count above Int.MAX_VALUE reads as negative and is clamped to zero, so such a
        // header yields no slices.
        val nfatArch = header.getInt(4).coerceIn(0, MAX_FAT_SLICES)
        val entrySize = if (is64) FAT_ARCH64_LENGTH else FAT_ARCH_LENGTH
        // The slice offset sits at byte 8 of both fat_arch (u32) and fat_arch_64 (u64).
        val table = bytes.read(FAT_HEADER_LENGTH.toLong(), nfatArch * entrySize)
            ?.let(ByteBuffer::wrap) ?: return emptyList()
        return (0 until nfatArch).map { i ->
            val entry = i * entrySize
            // A 32-bit offset is masked to its unsigned value; for example, 0x80000000 reads as a
            // negative int but becomes 2147483648.
            if (is64) table.getLong(entry + 8) else 0xFFFFFFFFL and table.getInt(entry + 8).toLong()
        }
    }

    /**
     * The `(build-id uuid, hasDWARF)` of the thin Mach-O image at [base], or null if it is not a Mach-O.
     *
     * The load commands follow the header at [base]; every command offset is relative to the start of
     * the command region.
     */
    private fun readThin(bytes: ImageBytes, base: Long): Pair<String?, Boolean>? {
        val preamble = bytes.read(base, 4) ?: return null
        val magic = ByteBuffer.wrap(preamble).int
        val (order, is64) =
            when (magic) {
                MH_MAGIC -> ByteOrder.BIG_ENDIAN to false
                MH_MAGIC_64 -> ByteOrder.BIG_ENDIAN to true
                MH_CIGAM -> ByteOrder.LITTLE_ENDIAN to false
                MH_CIGAM_64 -> ByteOrder.LITTLE_ENDIAN to true
                else -> return null
            }
        val headerLength = if (is64) MH_HEADER64_LENGTH else MH_HEADER32_LENGTH
        val header = bytes.read(base, headerLength)?.let(ByteBuffer::wrap) ?: return null
        // The magic already fixed the byte order, so every later header and command field is read
        // in that order.
        header.order(order)
        val ncmds = header.getInt(MH_NCMDS).coerceIn(0, MAX_LOAD_COMMANDS)
        // If the file is shorter than header + sizeofcmds, the whole slice is rejected, not
        // partially scanned.
        val sizeofcmds = header.getInt(MH_SIZEOFCMDS).coerceIn(0, MAX_LOAD_COMMANDS_BYTES)

        // The load commands follow the header; all command offsets below are relative to their start.
        val commands =
            bytes.read(base + headerLength, sizeofcmds)?.let(ByteBuffer::wrap) ?: return null
        commands.order(order)
        var uuid: String? = null
        var hasDwarf = false
        var offset = 0
        var remaining = ncmds
        // Scanning stops after ncmds commands or when no full 8-byte command header fits in the
        // region.
        while (remaining-- > 0 && offset + LC_HEADER_LENGTH <= sizeofcmds) {
            val cmd = commands.getInt(offset)
            val cmdSize = commands.getInt(offset + 4)
            // A cmdSize below 8 would stall or reverse the offset, and one past the region would
            // read outside it, so the rest of the region is abandoned. The size is compared with
            // what is left, as offset + cmdSize can overflow.
            if (cmdSize < LC_HEADER_LENGTH || cmdSize > sizeofcmds - offset) break // malformed region
            when (cmd) {
                LC_SEGMENT, LC_SEGMENT_64 -> {
                    if (cmdSize >= LC_HEADER_LENGTH + SEGNAME_LENGTH) {
                        val segname = String(
                            bytesAt(commands, offset + LC_HEADER_LENGTH, SEGNAME_LENGTH),
                            Charsets.US_ASCII,
                        ).trimEnd('\u0000')
                        if (segname == DWARF_SEGMENT) hasDwarf = true
                    }
                }
                // If several LC_UUID commands appear, the last one read wins.
                LC_UUID -> if (cmdSize >= LC_HEADER_LENGTH + UUID_LENGTH) {
                    uuid = bytesAt(commands, offset + LC_HEADER_LENGTH, UUID_LENGTH).toLowerHex()
                }
            }
            offset += cmdSize
        }
        // A thin image with no LC_UUID still returns a pair, with a null build-id.
        return uuid to hasDwarf
    }

    /**
     * An absolute bulk get, so the buffer's position is left unchanged.
     */
    private fun bytesAt(buffer: ByteBuffer, offset: Int, length: Int): ByteArray =
        ByteArray(length).also { buffer.get(offset, it) }
}
