// Stand-in for the language servers the plug-ins start (rust-analyzer, ciderlsp, vsidlc): a small
// lsp4j server on stdin/stdout that answers initialize, shutdown and (empty) semantic tokens and appends every message it
// receives, as one JSON line {"pid": ..., "method": ..., "params": ...}, to the file given with
// --log (several servers may share one file). Its first line records the arguments it was started
// with.
package standin.languageserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.InitializedParams;
import org.eclipse.lsp4j.SemanticTokens;
import org.eclipse.lsp4j.SemanticTokensLegend;
import org.eclipse.lsp4j.SemanticTokensParams;
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.ServerInfo;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.launch.LSPLauncher;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * Requests not overridden here, such as hover, fall to lsp4j's default methods, which throw
 * UnsupportedOperationException, so they get an error reply and no log line.
 */
public final class RecordingLanguageServer implements LanguageServer, TextDocumentService, WorkspaceService {
  private final Writer myLog;
  private final Gson myGson = new Gson();

  private RecordingLanguageServer(Writer log) {
    myLog = log;
  }

  public static void main(String[] args) throws Exception {
    String logPath = null;
    List<String> arguments = new ArrayList<>();
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("--log") && i + 1 < args.length) logPath = args[++i];
      else arguments.add(args[i]);
    }
    Writer log = logPath == null ? Writer.nullWriter() : new FileWriter(logPath, true);
    RecordingLanguageServer server = new RecordingLanguageServer(log);
    server.record("$start", arguments);
    LSPLauncher.createServerLauncher(server, System.in, System.out).startListening().get();
    log.close();
  }

  private synchronized void record(String method, Object params) {
    JsonObject line = new JsonObject();
    line.addProperty("pid", ProcessHandle.current().pid());
    line.addProperty("method", method);
    line.add("params", myGson.toJsonTree(params));
    try {
      myLog.write(line + "\n");
      myLog.flush();
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
    record("initialize", params);
    ServerCapabilities capabilities = new ServerCapabilities();
    capabilities.setTextDocumentSync(TextDocumentSyncKind.Full);
    capabilities.setSemanticTokensProvider(new SemanticTokensWithRegistrationOptions(new SemanticTokensLegend(List.of(), List.of()), true));
    // Reports one fixed server name and no version, whichever real server this stands for.
    return CompletableFuture.completedFuture(new InitializeResult(capabilities, new ServerInfo("stand-in language server")));
  }

  @Override
  public void initialized(InitializedParams params) {
    record("initialized", params);
  }

  @Override
  public CompletableFuture<Object> shutdown() {
    record("shutdown", null);
    return CompletableFuture.completedFuture(null);
  }

  @Override
  public void exit() {
    record("exit", null);
    // Exits with status 0 even when no shutdown came first, where the LSP specification asks a
    // server for 1.
    System.exit(0);
  }

  @Override public TextDocumentService getTextDocumentService() { return this; }

  @Override public WorkspaceService getWorkspaceService() { return this; }

  @Override
  public CompletableFuture<SemanticTokens> semanticTokensFull(SemanticTokensParams params) {
    record("textDocument/semanticTokens/full", params);
    return CompletableFuture.completedFuture(new SemanticTokens(List.of()));
  }

  @Override public void didOpen(DidOpenTextDocumentParams params) { record("textDocument/didOpen", params); }

  @Override public void didChange(DidChangeTextDocumentParams params) { record("textDocument/didChange", params); }

  @Override public void didClose(DidCloseTextDocumentParams params) { record("textDocument/didClose", params); }

  @Override public void didSave(DidSaveTextDocumentParams params) { record("textDocument/didSave", params); }

  @Override public void didChangeConfiguration(DidChangeConfigurationParams params) { record("workspace/didChangeConfiguration", params); }

  @Override public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) { record("workspace/didChangeWatchedFiles", params); }
}
