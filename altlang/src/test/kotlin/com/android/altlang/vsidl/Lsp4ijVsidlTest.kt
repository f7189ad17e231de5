/*
 * Tests how the LSP4IJ front end starts vsidlc for .vsidl files in a checkout marked by
 * .repo/manifest.xml. It covers the command line and its catalog path, the environment, how
 * sibling checkouts are told apart, and the single warning shown when vsidlc is missing.
 * startedCommand opens one file, stops the servers and returns the connection provider of the
 * single server, failing unless exactly one server was started.
 */
package com.android.altlang.vsidl

import com.android.altlang.languageServerAt
import com.android.altlang.open
import com.android.altlang.openProject
import com.android.altlang.write
import com.intellij.notification.NotificationsManager
import com.redhat.devtools.lsp4ij.LanguageServerManager
import com.redhat.devtools.lsp4ij.server.OSProcessStreamConnectionProvider
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The LSP4IJ front end's VSIDL server (part 001). */
class Lsp4ijVsidlTest {
  @TempDir
  lateinit var temp: Path

  private fun startedCommand(root: Path, file: Path): OSProcessStreamConnectionProvider {
    val project = openProject(root)
    project.open(file)
    val servers = LanguageServerManager.getInstance(project)
    servers.stopAll()
    return servers.servers.single().connectionProvider as OSProcessStreamConnectionProvider
  }

  @Test
  fun `a vsidl file of a checkout with vsidlc starts it on the nearest Android_bp folder`() {
    write(temp.resolve(".repo/manifest.xml"))
    val vsidlc = languageServerAt(temp.resolve(Lsp4ijVsidlWorkspaceService.VSIDLC_PATH))
    write(temp.resolve("vendor/Android.bp"))
    // The file is in vendor/idl/car, and vendor is the nearest enclosing folder that holds
    // Android.bp, so vendor becomes the catalog path.
    val provider = startedCommand(temp, write(temp.resolve("vendor/idl/car/a.vsidl"), "interface A {}"))

    assertEquals(listOf(vsidlc.toString(), "--lsp", "--catalog-path", temp.resolve("vendor").toString()),
      provider.commandLine.commandLineList)
    // ANDROID_BUILD_TOP is the checkout root, not the catalog folder.
    assertEquals(mapOf("ANDROID_BUILD_TOP" to temp.toString()), provider.commandLine.environment)
  }

  @Test
  fun `without Android_bp the catalog is the file's folder`() {
    write(temp.resolve(".repo/manifest.xml"))
    languageServerAt(temp.resolve(Lsp4ijVsidlWorkspaceService.VSIDLC_PATH))
    val provider = startedCommand(temp, write(temp.resolve("idl/a.vsidl")))
    // parametersList leaves out the executable, so only the three arguments are compared.
    assertEquals(listOf("--lsp", "--catalog-path", temp.resolve("idl").toString()), provider.commandLine.parametersList)
  }

  @Test
  fun `a sibling checkout whose name extends the first one's is a workspace of its own`() {
    // ws has vsidlc and ws2 has none. ws2's name starts with "ws", but it is a checkout of its
    // own, so its file gets the missing-vsidlc warning instead of being served from ws.
    write(temp.resolve("ws/.repo/manifest.xml"))
    languageServerAt(temp.resolve("ws/${Lsp4ijVsidlWorkspaceService.VSIDLC_PATH}"))
    write(temp.resolve("ws2/.repo/manifest.xml"))
    val project = openProject(temp)
    project.open(write(temp.resolve("ws/a.vsidl")))
    project.open(write(temp.resolve("ws2/b.vsidl")))
    LanguageServerManager.getInstance(project).stopAll()

    // The list holds exactly one notification, and since ws has vsidlc, that missing-vsidlc
    // warning belongs to ws2.
    assertEquals(listOf("VSIDL compiler (vsidlc) not found at out/host/linux-x86/bin/vsidlc.\nVSIDL language support is disabled."),
      NotificationsManager.getNotificationsManager().shown.map { it.content })
  }

  @Test
  fun `without vsidlc the matcher refuses and warns once, for vsidl files only`() {
    write(temp.resolve(".repo/manifest.xml"))
    val project = openProject(temp)
    project.open(write(temp.resolve("a.vsidl")))
    project.open(write(temp.resolve("b.vsidl")))
    // The .txt file is refused, and after the two vsidl opens and this call the notification list
    // still holds only one warning.
    assertFalse(Lsp4ijVsidlWorkspaceService().checkVsidlConfiguredForFile(write(temp.resolve("c.txt")).toFile()))

    assertEquals(emptyList<Any>(), LanguageServerManager.getInstance(project).servers)
    assertEquals(listOf("VSIDL compiler (vsidlc) not found at out/host/linux-x86/bin/vsidlc.\nVSIDL language support is disabled."),
      NotificationsManager.getNotificationsManager().shown.map { it.content })
  }
}
