/*
 * Checks two registries of adapter-assigned breakpoint ids: BreakpointIdRegistry, mapping each
 * client's numeric ids to IDE line breakpoints, and TransientBreakpointManager, tracking
 * run-to-cursor breakpoints per file and retiring them once hit. Ids are scoped per client, so one
 * number from two clients can name different breakpoints, while removing a breakpoint or consuming
 * a hit transient acts across every client.
 */
package com.android.altlang.dap.core.breakpoints

import com.android.altlang.dap.core.client.DapClient
import com.android.altlang.dap.core.client.DapTransport
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.xdebugger.impl.XDebuggerManagerImpl
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import org.eclipse.lsp4j.debug.SourceBreakpoint
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The ids each adapter client gives breakpoints, and the transient (run to cursor) ones. */
class BreakpointBookkeepingTest {
  @TempDir
  lateinit var temp: Path

  /**
   * A client over empty input and a discarded output; these tests never connect it and only use it
   * to tell clients apart.
   */
  private fun client() = DapClient(DapTransport.Stdio(ByteArrayInputStream(ByteArray(0)), ByteArrayOutputStream())) { emptyList() }

  /**
   * A breakpoint manager without a project is enough to create the line breakpoints the registries
   * hold.
   */
  private val breakpoints = XDebuggerManagerImpl(null).breakpointManager
  private val type = DapLineBreakpointType()
  /**
   * All breakpoints share one file url and differ only by line.
   */
  private fun breakpoint(line: Int) = breakpoints.addLineBreakpoint(type, "file:///a.c", line, DapBreakpointProperties())

  @Test
  fun `ids are kept per client, a breakpoint keeps one id per client, and removal drops it from every client`() {
    val (primary, child) = client() to client()
    val (first, second) = breakpoint(1) to breakpoint(2)
    val ids = BreakpointIdRegistry()
    ids.put(primary, 1, first)
    ids.put(child, 1, second)
    // On child, id 7 names first while id 1 names second, so one breakpoint can carry ids on
    // several clients.
    ids.put(child, 7, first)
    assertSame(first, ids.findByDapId(primary, 1))
    assertSame(second, ids.findByDapId(child, 1))
    // Removing first drops its ids on both clients and leaves second's mapping alone.
    ids.remove(first)
    assertNull(ids.findByDapId(primary, 1))
    assertNull(ids.findByDapId(child, 7))
    assertSame(second, ids.findByDapId(child, 1))
  }

  @Test
  fun `a breakpoint given a new id loses its old one, and an id given to another breakpoint leaves the first`() {
    val client = client()
    val (first, second) = breakpoint(1) to breakpoint(2)
    val ids = BreakpointIdRegistry()
    ids.put(client, 1, first)
    // Putting first under 2 removes its mapping under 1.
    ids.put(client, 2, first)
    assertNull(ids.findByDapId(client, 1), "re-sent with a new id")
    // Id 2 now moves to second, so removing first afterwards must not take away the mapping second
    // holds.
    ids.put(client, 2, second)
    ids.remove(client, first)
    assertSame(second, ids.findByDapId(client, 2), "the id is second's now")
  }

  @Test
  fun `a transient breakpoint hit on one client is retired for all, and only the ids that client gave count`() {
    val (primary, child) = client() to client()
    val file = LocalFileSystem.getInstance().findFileByPath(Files.writeString(temp.resolve("a.c"), "").toString())!!
    val transients = TransientBreakpointManager()
    val entry = TransientBreakpointManager.Entry(file, SourceBreakpoint().apply { line = 3 })
    transients.add(file.path, entry)
    transients.registerDapId(primary, entry, 4)
    // A later id from the same client replaces 4, so only 5 identifies the entry on primary.
    transients.registerDapId(primary, entry, 5)
    transients.registerDapId(child, entry, 9)
    // 9 was given by child, so primary reporting it hits nothing.
    assertEquals(emptyList<Any>(), transients.consumeHitTransients(primary, listOf(4, 9)), "4 was replaced by 5; 9 is the child's")
    // The hit returns the entry's file, and the entry then leaves its file's list and every
    // client's ids.
    assertEquals(listOf(file), transients.consumeHitTransients(primary, listOf(5)))
    assertEquals(emptyList<Any>(), transients.get(file.path))
    assertEquals(emptyList<Any>(), transients.consumeHitTransients(child, listOf(9)), "retired for the child too")
  }
}
