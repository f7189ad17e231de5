package com.android.altlang.lldb

import com.android.altlang.dap.lldbkit.LldbCommandLine
import com.android.sdklib.devices.Abi
import java.nio.file.Path

object LldbArtSignalPolicy {
  /** Returns a list of LLDB commands intended to be run in lldb prior to launching the process. */
  fun createInitCommands(deviceApiLevel: Int?, jstringReaderPath: Path? = null): List<String> {
    val commands: MutableList<String> = mutableListOf()
    if (jstringReaderPath != null) {
      // Quoted so a path containing spaces stays one argument to lldb.
      val jstringReaderScript = LldbCommandLine.quote(jstringReaderPath.toString())
      commands.add("command script import $jstringReaderScript")
      if (deviceApiLevel != null) {
        // Without an API level the script is imported but never registered.
        commands.add("script jstring_reader.register($deviceApiLevel, False)")
      }
    }
    return commands
  }
  /**
   * Returns a list of LLDB commands intended to be run in lldb after launching the process and
   * prior to continuing the process.
   */
  fun createPreRunCommands(abi: Abi?, deviceApiLevel: Int?): List<String> {
    val commands: MutableList<String> = mutableListOf()

    // Pass SIGBUS signals to the process without stopping or notifying
    commands.add("process handle SIGBUS -n false -p true -s false")

    // Below API 28, stop and notify on SIGSEGV; otherwise pass it to the process silently.
    if (deviceApiLevel != null && deviceApiLevel < 28 /* android-9 */) {
      commands.add("process handle SIGSEGV -n true -p true -s true")
    } else {
      commands.add("process handle SIGSEGV -n false -p true -s false")
    }

    // Pass SIGPWR and SIGXCPU signals to the process without stopping or notifying.
    commands.add(
      "process handle --stop false --pass true --notify false SIGPWR SIGXCPU",
    )
    // Set breakpoints at the entry points of ART's fault handlers.
    if (deviceApiLevel == null || deviceApiLevel >= 28 /* android-9 */) {
      commands.add(
        "breakpoint set --shlib libart.so --shlib libartd.so --name art_sigsegv_fault",
      )
      commands.add(
        "breakpoint set --shlib libart.so --shlib libartd.so --name art_sigbus_fault",
      )
    }
    // For the x86 ABI we disable the "JNI types" category.
    if (abi == Abi.X86) {
      // Escaped quotes keep the two-word category name one argument.
      commands.add("type category disable \"JNI types\"")
    }

    return commands
  }

  /** Returns a list of LLDB commands intended to be run after launching the process. */
  fun createPostRunCommands(): List<String> {
    // Format jboolean variables as booleans
    return listOf("type format add --format boolean jboolean")
  }
}
