package com.android.altlang.dap.adapterkit.image

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * Reads the build-id and debug-info presence of a native image (ELF or Mach-O), detecting the format
 * from its magic.
 *
 * Two read surfaces over one format detection:
 * - [read] on a host [java.nio.file.Path].
 * - [read] on an in-memory [ByteArray].
 */
object NativeImages {

    private const val MAGIC_LENGTH = 4

    /** Reads the identity from the image at [path], or null if missing, unreadable, or not ELF/Mach-O. */
    fun read(path: Path): NativeImageIdentity? {
        // Directories and missing paths return null before any channel is opened.
        if (!Files.isRegularFile(path)) return null
        return try {
            // use closes the channel even when reading throws.
            FileChannel.open(path, StandardOpenOption.READ).use { channel -> read(ChannelBytes(channel)) }
        } catch (e: IOException) {
            null
        }
    }

    /** The ELF/Mach-O identity from in-memory bytes. */
    fun read(bytes: ByteArray): NativeImageIdentity? = read(ArrayBytes(bytes))

    /**
     * Forged offsets or lengths can make buffer access throw; these exceptions become null, so a
     * malformed image yields no identity instead of failing the caller.
     */
    private fun read(bytes: ImageBytes): NativeImageIdentity? = try {
        val magic = bytes.read(0L, MAGIC_LENGTH) ?: return null
        when {
            ElfIdentityReader.isElf(magic) -> ElfIdentityReader.read(bytes)
            MachOIdentityReader.isMachO(magic) -> MachOIdentityReader.read(bytes)
            else -> null
        }
    } catch (e: IOException) {
        null
    } catch (e: IndexOutOfBoundsException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }

    /** [ImageBytes] over a host [FileChannel], reading exact-length ranges by absolute offset. */
    private class ChannelBytes(private val channel: FileChannel) : ImageBytes {
        /**
         * The size is taken once, at open, and every range check uses this value.
         */
        override val size: Long = channel.size()

        override fun read(offset: Long, length: Int): ByteArray? {
            if (offset < 0 || length < 0 || offset + length > size) return null
            val buffer = ByteBuffer.allocate(length)
            var position = offset
            while (buffer.hasRemaining()) {
                val read = channel.read(buffer, position)
                // Reaching end of file early, as when the file shrinks after opening, returns null
                // like any other short range.
                if (read < 0) return null
                position += read
            }
            return buffer.array()
        }
    }

    /** [ImageBytes] over an in-memory [ByteArray]. */
    private class ArrayBytes(private val bytes: ByteArray) : ImageBytes {
        override val size: Long = bytes.size.toLong()

        override fun read(offset: Long, length: Int): ByteArray? {
            if (offset < 0 || length < 0 || offset + length > size) return null
            // The conversions cannot overflow, because offset + length was just checked against an
            // array size.
            return bytes.copyOfRange(offset.toInt(), offset.toInt() + length)
        }
    }
}

/** Lower-case hex (no `0x`), zero-padded to each byte's two digits. */
fun ByteArray.toLowerHex(): String =
  joinToString(separator = "") { byte -> "%02x".format(byte) }
