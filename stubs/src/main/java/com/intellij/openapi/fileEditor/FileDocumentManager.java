// Stand-in for the host IDE's FileDocumentManager: one in-memory document per file, read from the
// file (or a LightVirtualFile's text) when first asked for.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDocumentManager {
  private static final FileDocumentManager INSTANCE = new FileDocumentManager();
  private final Map<VirtualFile, Document> myDocuments = new ConcurrentHashMap<>();
  private final Map<Document, VirtualFile> myFiles = new ConcurrentHashMap<>();

  public static FileDocumentManager getInstance() {
    return INSTANCE;
  }

  public Document getDocument(VirtualFile file) {
    return myDocuments.computeIfAbsent(file, f -> {
      String text;
      try {
        // Always decodes as UTF-8, unlike the platform, which uses the file's charset; a failed
        // read gives null, which computeIfAbsent does not store.
        text = f instanceof LightVirtualFile light ? light.getContent().toString() : new String(f.contentsToByteArray(), StandardCharsets.UTF_8);
      } catch (Exception e) {
        return null;
      }
      Document document = new DocumentImpl(text);
      myFiles.put(document, f);
      return document;
    });
  }

  public VirtualFile getFile(Document document) {
    return myFiles.get(document);
  }
}
