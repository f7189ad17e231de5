// Stand-in for LSP4IJ's LanguageClientImpl: the client side of one started language server.
package com.redhat.devtools.lsp4ij.client;

import com.intellij.openapi.project.Project;
import com.redhat.devtools.lsp4ij.ServerStatus;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.eclipse.lsp4j.ConfigurationParams;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.MessageActionItem;
import org.eclipse.lsp4j.MessageParams;
import org.eclipse.lsp4j.PublishDiagnosticsParams;
import org.eclipse.lsp4j.ShowMessageRequestParams;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageServer;

public class LanguageClientImpl implements LanguageClient {
  private final Project myProject;
  private LanguageServer myServer;

  public LanguageClientImpl(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }

  /** Stand-in only: called by the server wrapper once the connection exists. */
  public void connect(LanguageServer server) {
    myServer = server;
  }

  /** The settings sent with workspace/didChangeConfiguration; none by default. */
  protected Object createSettings() {
    return null;
  }

  public void handleServerStatusChanged(ServerStatus serverStatus) {
  }

  public void triggerChangeConfiguration() {
    if (myServer != null) {
      myServer.getWorkspaceService().didChangeConfiguration(new DidChangeConfigurationParams(createSettings()));
    }
  }

  @Override
  public CompletableFuture<List<Object>> configuration(ConfigurationParams params) {
    List<Object> result = new ArrayList<>();
    params.getItems().forEach(item -> result.add(createSettings()));
    return CompletableFuture.completedFuture(result);
  }

  @Override public void telemetryEvent(Object object) {}

  /**
   * Diagnostics, messages and log messages from the server are dropped here, and
   * showMessageRequest answers null at once; LSP4IJ shows all of them in the IDE.
   */
  @Override public void publishDiagnostics(PublishDiagnosticsParams diagnostics) {}

  @Override public void showMessage(MessageParams messageParams) {}

  @Override
  public CompletableFuture<MessageActionItem> showMessageRequest(ShowMessageRequestParams requestParams) {
    return CompletableFuture.completedFuture(null);
  }

  @Override public void logMessage(MessageParams message) {}
}
