// Stand-in for LSP4IJ's own part: when a file is opened, the servers whose language or file
// type mapping and document matcher accept it are started through their factory, spoken to with
// lsp4j (initialize with the project's workspace folders, initialized), told of the file and asked
// for its semantic tokens where the client features allow.
package com.redhat.devtools.lsp4ij

import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.redhat.devtools.lsp4ij.client.LanguageClientImpl
import com.redhat.devtools.lsp4ij.client.features.LSPClientFeatures
import com.redhat.devtools.lsp4ij.server.StreamConnectionProvider
import java.util.concurrent.TimeUnit
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.services.LanguageServer
import standin.languageclient.connectLanguageServer
import standin.languageclient.initializeParams

/** `<server id name factoryClass>` */
class ServerBean {
  @JvmField var id: String = ""
  @JvmField var factoryClass: String = ""
}

/** `<languageMapping language serverId languageId documentMatcher>` */
class LanguageMappingBean {
  @JvmField var language: String = ""
  @JvmField var serverId: String = ""
  @JvmField var languageId: String? = null
  @JvmField var documentMatcher: String? = null
}

/** `<fileTypeMapping fileType serverId languageId documentMatcher>` */
class FileTypeMappingBean {
  @JvmField var fileType: String = ""
  @JvmField var serverId: String = ""
  @JvmField var languageId: String? = null
  @JvmField var documentMatcher: String? = null
}

/** One started language server of a project. */
class LanguageServerWrapper(val project: Project, val serverId: String, val factory: LanguageServerFactory) {
  lateinit var connectionProvider: StreamConnectionProvider
  lateinit var client: LanguageClientImpl
  lateinit var features: LSPClientFeatures
  var server: LanguageServer? = null
  var status: ServerStatus = ServerStatus.none
    private set
  var error: Throwable? = null
  var capabilities: ServerCapabilities? = null

  private fun status(newStatus: ServerStatus) {
    status = newStatus
    client.handleServerStatusChanged(newStatus)
  }

  fun start() {
    connectionProvider = factory.createConnectionProvider(project)
    client = factory.createLanguageClient(project)
    features = factory.createClientFeatures()
    status(ServerStatus.starting)
    connectionProvider.start()
    val remote = connectLanguageServer(client, connectionProvider.inputStream, connectionProvider.outputStream)
    server = remote
    client.connect(remote)
    val params = initializeParams(project)
    features.initializeParams(params)
    capabilities = remote.initialize(params).get(60, TimeUnit.SECONDS).capabilities
    remote.initialized(InitializedParams())
    status(ServerStatus.started)
  }

  /** Tells the server of the file, then asks for its semantic tokens if both sides support them. */
  fun didOpen(file: VirtualFile, languageId: String) {
    val text = String(file.contentsToByteArray())
    val documents = server?.textDocumentService ?: return
    documents.didOpen(DidOpenTextDocumentParams(TextDocumentItem(file.url, languageId, 1, text)))
    val psiFile = PsiManager.getInstance(project).findFile(file) ?: return
    val semanticTokens = features.semanticTokensFeature
    if (capabilities?.semanticTokensProvider != null && semanticTokens.isSupported(psiFile) &&
      semanticTokens.isSemanticTokensSupported(psiFile)) {
      documents.semanticTokensFull(SemanticTokensParams(TextDocumentIdentifier(file.url))).get(30, TimeUnit.SECONDS)
    }
  }

  fun stop() {
    if (status != ServerStatus.started) return
    status(ServerStatus.stopping)
    try {
      server?.shutdown()?.get(30, TimeUnit.SECONDS)
      server?.exit()
    } finally {
      connectionProvider.stop()
      status(ServerStatus.stopped)
    }
  }
}

/** The language servers of a project (a project service of the stand-in). */
class LanguageServerManager(private val project: Project) {
  private val serversById = LinkedHashMap<String, LanguageServerWrapper>()

  val servers: List<LanguageServerWrapper> get() = serversById.values.toList()

  /** A mapping of a file to a server, and whether its document matcher accepted the file. */
  data class Match(val serverId: String, val languageId: String, val accepted: Boolean)

  /** The mappings found for each opened file. */
  val matches = LinkedHashMap<VirtualFile, List<Match>>()

  private fun match(file: VirtualFile): List<Match> {
    val fileType = file.fileType
    val languageMappings = LANGUAGE_MAPPINGS.extensionList
      .filter { (fileType as? LanguageFileType)?.language?.id == it.language }
      .map { Triple(it.serverId, it.languageId, it.documentMatcher) }
    val fileTypeMappings = FILE_TYPE_MAPPINGS.extensionList
      .filter { fileType.name == it.fileType }
      .map { Triple(it.serverId, it.languageId, it.documentMatcher) }
    return (languageMappings + fileTypeMappings).map { (serverId, languageId, matcher) ->
      val accepted = matcher == null || (ExtensionsAreaImpl.newInstance(Class.forName(matcher)) as DocumentMatcher).match(file, project)
      Match(serverId, languageId ?: fileType.name.lowercase(), accepted)
    }
  }

  /** Starts the accepting servers that are not running yet and sends them didOpen. */
  fun fileOpened(file: VirtualFile) {
    val found = match(file)
    matches[file] = found
    for ((serverId, languageId) in found.filter { it.accepted }) {
      val wrapper = serversById.getOrPut(serverId) {
        val bean = SERVERS.extensionList.first { it.id == serverId }
        val factory = ExtensionsAreaImpl.newInstance(Class.forName(bean.factoryClass)) as LanguageServerFactory
        LanguageServerWrapper(project, serverId, factory).also {
          try {
            it.start()
          } catch (e: Exception) {
            it.error = e
          }
        }
      }
      if (wrapper.status == ServerStatus.started) wrapper.didOpen(file, languageId)
    }
  }

  fun stopAll() = servers.forEach { it.stop() }

  companion object {
    val SERVERS = ExtensionPointName.create<ServerBean>("com.redhat.devtools.lsp4ij.server")
    val LANGUAGE_MAPPINGS = ExtensionPointName.create<LanguageMappingBean>("com.redhat.devtools.lsp4ij.languageMapping")
    val FILE_TYPE_MAPPINGS = ExtensionPointName.create<FileTypeMappingBean>("com.redhat.devtools.lsp4ij.fileTypeMapping")

    @JvmStatic
    fun getInstance(project: Project): LanguageServerManager = project.service()
  }
}

/** Tells the project's [LanguageServerManager] of each opened file. */
class LanguageServerFileListener(private val project: Project) : FileEditorManagerListener {
  override fun fileOpened(source: FileEditorManager, file: VirtualFile) = LanguageServerManager.getInstance(project).fileOpened(file)
}
