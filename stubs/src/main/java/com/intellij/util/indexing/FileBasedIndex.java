// Stand-in for the IDE's FileBasedIndex: queries of the registered file-based indexes
// (FileBasedIndexImpl computes them over the project's files).
package com.intellij.util.indexing;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import java.util.Collection;
import java.util.Map;

public abstract class FileBasedIndex {
  public static FileBasedIndex getInstance() {
    return ApplicationManager.getApplication().getService(FileBasedIndex.class);
  }

  /** Calls the processor with each file of the scope (or only inFile) that has the key; false stops. */
  public abstract <K, V> boolean processValues(ID<K, V> indexId, K dataKey, VirtualFile inFile,
                                               ValueProcessor<? super V> processor, GlobalSearchScope filter);

  public abstract <K> Collection<K> getAllKeys(ID<K, ?> indexId, Project project);

  public abstract <K> boolean processAllKeys(ID<K, ?> indexId, Processor<? super K> processor, Project project);

  public abstract <K, V> Collection<VirtualFile> getContainingFiles(ID<K, V> indexId, K dataKey, GlobalSearchScope filter);

  public abstract <K, V> Map<K, V> getFileData(ID<K, V> id, VirtualFile virtualFile, Project project);

  @FunctionalInterface
  public interface InputFilter {
    boolean acceptInput(VirtualFile file);
  }

  @FunctionalInterface
  public interface ValueProcessor<V> {
    boolean process(VirtualFile file, V value);
  }
}
