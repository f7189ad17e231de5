/*
 * Tests the attach preflight against a fake host whose proc root is a temporary folder, so each
 * finding is staged by writing files such as the yama ptrace scope and a process status. Only pid
 * 42 exists on the fake host, and its owner, descent, container flag and developer-mode text come
 * from the host parameters. Findings are compared as severity-and-code strings.
 */
package com.android.altlang.dap.adapterkit

import com.android.altlang.dap.adapterkit.attach.AttachPreflight
import com.android.altlang.dap.adapterkit.attach.AttachPreflight.Host
import com.android.altlang.dap.adapterkit.attach.AttachPreflight.ProcessFacts
import com.android.altlang.dap.adapterkit.provision.AdapterPlatform.Os
import com.android.altlang.dap.core.adapter.DapDiagnostic.Severity
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The attach preflight of a pid through the injectable host: each finding and when it is held back. */
class AttachPreflightTest {
  @TempDir
  lateinit var proc: Path

  /**
   * Builds a Host in which only pid 42 has process facts, carrying the given owner; the descendant
   * and developer-mode lambdas return the fixed parameters.
   */
  private fun host(
    os: Os? = Os.LINUX,
    user: String = "alice",
    owner: String? = "alice",
    descendant: Boolean = false,
    container: Boolean = false,
    devMode: String? = null,
  ) = Host(os, proc, container, user, { pid -> if (pid == 42L) ProcessFacts(owner) else null }, { descendant }, { devMode })

  /**
   * Writes the value plus a trailing newline under the fake proc root.
   */
  private fun scope(value: String) {
    Files.createDirectories(proc.resolve("sys/kernel/yama"))
    Files.writeString(proc.resolve("sys/kernel/yama/ptrace_scope"), "$value\n")
  }

  private fun codes(host: Host, pid: Long = 42) = AttachPreflight.forPtraceAttach(pid, host).map { "${it.severity} ${it.code}" }

  @Test
  fun `a missing process, another user's, ptrace scope, a traced process and macOS developer mode are reported`() {
    assertEquals(listOf("ERROR process.not_found"), codes(host(), pid = 7))
    scope("1")
    Files.createDirectories(proc.resolve("42"))
    // TracerPid 4321 marks pid 42 as already traced, which yields the error and the pid shown in
    // its rendered text.
    Files.writeString(proc.resolve("42/status"), "Name:\tprog\nTracerPid:\t4321\n")
    val findings = AttachPreflight.forPtraceAttach(42, host(owner = "bob"))
    assertEquals(listOf("WARNING process.other_user", "WARNING linux.ptrace_scope", "ERROR linux.already_traced"),
      findings.map { "${it.severity} ${it.code}" })
    assertTrue(findings[2].render().contains("traced by process 4321"))
    assertEquals(listOf("WARNING macos.developer_mode"), codes(host(os = Os.MAC, devMode = "Developer mode is currently Disabled.")))
  }

  @Test
  fun `ptrace scope findings follow the scope, the user, descent and the container`() {
    scope("0")
    assertEquals(emptyList<String>(), codes(host()))
    scope("1")
    assertEquals(emptyList<String>(), codes(host(descendant = true)), "a child of ours may be traced")
    assertEquals(emptyList<String>(), codes(host(user = "root", owner = "bob")), "root may trace anyone under scope 1")
    scope("2")
    val two = AttachPreflight.ptraceScope(42, host(container = true))!!
    assertEquals(Severity.ERROR, two.severity)
    assertTrue(two.remedy!!.contains("--cap-add=SYS_PTRACE"))
    assertEquals(null, AttachPreflight.ptraceScope(42, host(user = "root")))
    scope("3")
    // Scope 3 is reported as an error even when root attaches to its own process.
    assertEquals(listOf("ERROR linux.ptrace_scope"), codes(host(user = "root", owner = "root")))
    // An unreadable scope value, a Windows host and an enabled developer mode each produce no
    // finding.
    scope("garbage")
    assertEquals(emptyList<String>(), codes(host()))
    assertEquals(emptyList<String>(), codes(host(os = Os.WINDOWS)))
    assertEquals(emptyList<String>(), codes(host(os = Os.MAC, devMode = "Developer mode is currently enabled.")))
  }
}
