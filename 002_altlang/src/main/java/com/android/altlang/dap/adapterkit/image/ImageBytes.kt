package com.android.altlang.dap.adapterkit.image

/**
 * Random access over an image's bytes, decoupled from where they come from (a
 * [java.nio.channels.FileChannel] or a byte array) so the identity readers work on either.
 */
interface ImageBytes {
    /** The total size of the image in bytes. */
    val size: Long

    /**
     * The [length] bytes at [offset], or null if the range runs past the end of the image. Because a
     * forged header can name any offset/length, callers must treat null as a truncated/forged header
     * and bail out.
     */
    fun read(offset: Long, length: Int): ByteArray?
}
