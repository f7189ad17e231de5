// Stand-in helper shared by the LSP4IJ and platform-LSP replacements: connects a client to a
// started server's streams with lsp4j, and builds the initialize request for a project.
package standin.languageclient

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path
import java.util.concurrent.Executors
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/** Starts listening on the server's output and gives the proxy for calling it (daemon threads). */
fun connectLanguageServer(client: LanguageClient, input: InputStream, output: OutputStream): LanguageServer {
  val launcher = LSPLauncher.Builder<LanguageServer>()
    .setLocalService(client)
    .setRemoteInterface(LanguageServer::class.java)
    .setInput(input)
    .setOutput(output)
    .setExecutorService(Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } })
    .create()
  launcher.startListening()
  return launcher.remoteProxy
}

/** The initialize request of a client of [project]: its content roots as workspace folders. */
fun initializeParams(project: Project): InitializeParams {
  val roots = (project as? ProjectImpl)?.contentRoots ?: listOfNotNull(project.basePath?.let { Path.of(it) })
  return InitializeParams().apply {
    processId = ProcessHandle.current().pid().toInt()
    capabilities = ClientCapabilities()
    workspaceFolders = roots.map { WorkspaceFolder(it.toUri().toString(), it.fileName?.toString() ?: it.toString()) }
  }
}
