/*
 * Checks that NativeImages.read pulls an identity (format, build ids, word size, debug info, debug
 * link, soname, needed libraries) from gcc-built ELF files and from byte images assembled by the
 * private helpers, and that truncated or foreign input gives null or an identity without ids
 * instead of throwing. The gcc test runs gcc, objcopy and readelf in the per-test temp directory
 * through run, so those tools must be on the path. GnuBuildIdLayout path building and
 * ElfIdentityReader's toybox head parser are checked alongside.
 */
package com.android.altlang.dap.adapterkit

import com.android.altlang.dap.adapterkit.image.ElfIdentityReader
import com.android.altlang.dap.adapterkit.image.GnuBuildIdLayout
import com.android.altlang.dap.adapterkit.image.NativeImageIdentity
import com.android.altlang.dap.adapterkit.image.NativeImages
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Native image identity of ELF files built with gcc, of ELF and Mach-O bytes, and of malformed input. */
class NativeImagesTest {
  @TempDir
  lateinit var dir: Path

  /**
   * Runs a tool in the temp directory with stderr folded into stdout, so a failing check's message
   * carries all it printed; output is read to the end before waitFor, so the child cannot block on
   * a full pipe.
   */
  private fun run(vararg command: String): String {
    val process = ProcessBuilder(*command).directory(dir.toFile()).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { output }
    return output
  }

  @Test
  fun `gcc-built program and library give build id, debug link, debug info, soname and needed libraries`() {
    Files.writeString(dir.resolve("lib.c"), "int twice(int x) { return 2 * x; }\n")
    Files.writeString(dir.resolve("main.c"), "int twice(int);\nint main(void) { return twice(1); }\n")
    // The library gets an explicit soname, so main's needed list records libtwice.so.1 rather than
    // the file name libtwice.so.
    run("gcc", "-g", "-shared", "-fPIC", "-Wl,--build-id", "-Wl,-soname,libtwice.so.1", "-o", "libtwice.so", "lib.c")
    run("gcc", "-g", "-Wl,--build-id", "-o", "main", "main.c", "-L.", "-ltwice")
    // main.debug keeps only the debug sections; main.stripped drops them and gains a debug link
    // naming main.debug, while its build id stays that of main.
    run("objcopy", "--only-keep-debug", "main", "main.debug")
    run("objcopy", "--strip-debug", "--add-gnu-debuglink=main.debug", "main", "main.stripped")
    // readelf's note dump supplies the expected id as lowercase hex, independently of the reader
    // under test.
    val buildId = Regex("Build ID: ([0-9a-f]+)").find(run("readelf", "-n", "main"))!!.groupValues[1]

    val main = NativeImages.read(dir.resolve("main"))!!
    assertEquals(NativeImageIdentity.Format.ELF, main.format)
    assertEquals(listOf(buildId), main.buildIds)
    assertTrue(main.is64Bit && main.hasDebugInfo && main.debugLink == null && main.soname == null)
    // The expected order is link order: the user library first, then libc.
    assertEquals(listOf("libtwice.so.1", "libc.so.6"), main.needed)
    // The id is passed in uppercase, so matches has to ignore case.
    assertTrue(main.matches(buildId.uppercase()))

    val stripped = NativeImages.read(dir.resolve("main.stripped"))!!
    assertEquals(buildId, stripped.buildId)
    assertEquals("main.debug", stripped.debugLink)
    assertFalse(stripped.hasDebugInfo)

    val library = NativeImages.read(dir.resolve("libtwice.so"))!!
    assertEquals("libtwice.so.1", library.soname)
    assertEquals(emptyList<String>(), library.needed)

    // The path splits the id after its first two hex digits, and the uppercase input must come
    // back lowercased; "ab" leaves nothing after the split and "not-hex" is not hex, so both give
    // null.
    assertEquals(dir.resolve(".build-id/${buildId.take(2)}/${buildId.drop(2)}.debug"), GnuBuildIdLayout.path(dir, buildId.uppercase()))
    assertNull(GnuBuildIdLayout.path(dir, "ab"))
    assertNull(GnuBuildIdLayout.path(dir, "not-hex"))
  }

  /** A 32-bit big-endian ELF whose only program header is a PT_NOTE holding a GNU build-id (of a multiple of 4 bytes). */
  private fun elf32(buildId: ByteArray): ByteArray {
    // Note header: name size 4, descriptor size, type 3, then the NUL-terminated name GNU and the
    // id, so 16 bytes precede the id; with a 4-byte name and an id of a multiple of 4 bytes, no
    // padding is needed.
    val note = ByteBuffer.allocate(16 + buildId.size).order(ByteOrder.BIG_ENDIAN)
      .putInt(4).putInt(buildId.size).putInt(3).put("GNU\u0000".toByteArray()).put(buildId).array()
    // Layout: a 52-byte ELF32 header, one 32-byte program header at offset 52, and the note at 84
    // = 52 + 32.
    return ByteBuffer.allocate(52 + 32 + note.size).order(ByteOrder.BIG_ENDIAN).apply {
      // Identification bytes: the magic, class 1 (32-bit), data 2 (big-endian), version 1; all
      // other header bytes stay zero apart from the fields set below.
      put(byteArrayOf(0x7f, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 1, 2, 1))
      position(28); putInt(52)                       // e_phoff
      position(42); putShort(32); putShort(1)        // e_phentsize, e_phnum
      position(52); putInt(4); putInt(84)            // p_type PT_NOTE, p_offset
      // Offset 68 holds p_filesz and then p_memsz; both are set to the note length.
      position(52 + 16); putInt(note.size); putInt(note.size)
      position(84); put(note)
    }.array()
  }

  /** A 64-bit Mach-O with one LC_UUID command. */
  private fun machO(uuid: ByteArray): ByteArray =
    ByteBuffer.allocate(32 + 24).order(ByteOrder.LITTLE_ENDIAN)
      .putInt(0xfeedfacf.toInt()).putInt(0x01000007).putInt(3).putInt(2).putInt(1).putInt(24).putInt(0).putInt(0)
      .putInt(0x1b).putInt(24).put(uuid).array()

  /**
   * Wraps one slice behind a fat header with a single architecture entry; the slice is always
   * copied to 4096, so a larger offset points past the end of the buffer.
   */
  private fun fat(slice: ByteArray, offset: Int = 4096): ByteArray =
    ByteBuffer.allocate(4096 + slice.size).order(ByteOrder.BIG_ENDIAN)
      .putInt(0xcafebabe.toInt()).putInt(1).putInt(0x01000007).putInt(3).putInt(offset).putInt(slice.size).putInt(12)
      .position(4096).put(slice).array()

  @Test
  fun `32-bit ELF and thin and fat Mach-O bytes give their ids`() {
    // Eight id bytes become sixteen lowercase hex digits in byte order: 0x0a, 0x1b, … 0x71 give
    // 0a1b…71.
    val elf = NativeImages.read(elf32(byteArrayOf(0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f, 0x60, 0x71)))!!
    assertEquals(listOf("0a1b2c3d4e5f6071"), elf.buildIds)
    assertFalse(elf.is64Bit)

    // Bytes 0xa0 through 0xaf, so the expected hex is simply each byte in turn.
    val uuid = ByteArray(16) { (0xa0 + it).toByte() }
    val hex = "a0a1a2a3a4a5a6a7a8a9aaabacadaeaf"
    // The whole identity is compared, so a thin Mach-O must give exactly this format and id, with
    // the last two constructor arguments null and false.
    assertEquals(NativeImageIdentity(NativeImageIdentity.Format.MACH_O, listOf(hex), null, false), NativeImages.read(machO(uuid)))
    // Through the fat header the reader follows the slice offset 4096 and finds the same uuid.
    assertEquals(listOf(hex), NativeImages.read(fat(machO(uuid)))!!.buildIds)
  }

  @Test
  fun `toybox head output is split at each header, also after a prefix a few bytes short of the cap`() {
    val out = mutableMapOf<String, ByteArray>()
    // With a cap of 8 and a 5-byte body for /a, the next header must still start a new entry for
    // /b rather than be taken as more of /a.
    ElfIdentityReader.parseToyboxHeadOutput("==> /a <==\nabcde\n==> /b <==\nxyz".toByteArray(), 8, out)
    assertEquals(mapOf("/a" to "abcde", "/b" to "xyz"), out.mapValues { String(it.value) })
  }

  @Test
  fun `malformed images give no identity or no id, never an error`() {
    val elf = elf32(byteArrayOf(1, 2, 3, 4))
    // A cut at 30 ends inside e_phoff, which spans bytes 28 to 31.
    assertNull(NativeImages.read(elf.copyOf(30)), "truncated ELF header")
    assertNull(NativeImages.read(elf.copyOf(4)), "magic only")
    assertNull(NativeImages.read(byteArrayOf(0x7f, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 9, 1) + ByteArray(60)), "bad class")
    // A PT_NOTE that runs past the end of the file yields an identity without a build id.
    assertEquals(emptyList<String>(), NativeImages.read(elf.copyOf(elf.size - 6))!!.buildIds)
    val macho = machO(ByteArray(16))
    assertNull(NativeImages.read(macho.copyOf(20)), "truncated Mach-O header")
    // Offset 1 shl 30 lies far beyond the buffer; the safe call and orEmpty accept either null or
    // an identity without ids.
    assertEquals(emptyList<String>(), NativeImages.read(fat(macho, offset = 1 shl 30))?.buildIds.orEmpty(), "slice past the end")
    // A second command whose size would overflow the offset ends the scan; the LC_UUID before it counts.
    val huge = ByteBuffer.allocate(macho.size + 8).order(ByteOrder.LITTLE_ENDIAN).put(macho).putInt(16, 3).putInt(20, 32)
      .putInt(macho.size + 4, 0x7ffffff0).array()
    // huge raises the header's command count from 1 to 3 and the commands' total size from 24 to
    // 32, so the reader goes on to the 8-byte command appended at offset 56, whose size field
    // holds 0x7ffffff0.
    assertEquals(listOf("00".repeat(16)), NativeImages.read(huge)!!.buildIds)
    // A script starts with neither magic and gives null.
    assertNull(NativeImages.read("#!/bin/sh\n".toByteArray()))
    // A missing path and a directory both give null rather than an I/O error.
    assertNull(NativeImages.read(dir.resolve("missing")))
    assertNull(NativeImages.read(dir))
  }
}
