// Stand-in for the host IDE's VirtualFile: a file of the local file system.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.util.Key;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Paths keep the platform's separator here, so on Windows they hold backslashes, whereas the IDE's
 * VirtualFile paths always use '/'.
 */
public class VirtualFile {
  private final Path myPath;

  protected VirtualFile(Path path) {
    myPath = path.toAbsolutePath().normalize();
  }

  public String getPath() {
    return myPath.toString();
  }

  public String getUrl() {
    return "file://" + getPath();
  }

  public String getName() {
    Path name = myPath.getFileName();
    return name == null ? "" : name.toString();
  }

  public String getExtension() {
    String name = getName();
    int dot = name.lastIndexOf('.');
    return dot < 0 ? null : name.substring(dot + 1);
  }

  public VirtualFile getParent() {
    Path parent = myPath.getParent();
    return parent == null ? null : new VirtualFile(parent);
  }

  public VirtualFile findChild(String name) {
    Path child = myPath.resolve(name);
    return Files.exists(child) ? new VirtualFile(child) : null;
  }

  public VirtualFile findFileByRelativePath(String relPath) {
    Path file = myPath.resolve(relPath).normalize();
    return Files.exists(file) ? new VirtualFile(file) : null;
  }

  public boolean isDirectory() {
    return Files.isDirectory(myPath);
  }

  public boolean isValid() {
    return Files.exists(myPath);
  }

  public boolean exists() {
    return isValid();
  }

  public boolean isWritable() {
    return Files.isWritable(myPath);
  }

  /**
   * Always true in this stub, while the IDE answers false for files inside archives.
   */
  public boolean isInLocalFileSystem() {
    return true;
  }

  public Path toNioPath() {
    return myPath;
  }

  public FileType getFileType() {
    return FileTypeManager.getInstance().getFileTypeByFile(this);
  }

  public byte[] contentsToByteArray() throws IOException {
    return Files.readAllBytes(myPath);
  }

  private final java.util.Map<Key<?>, Object> myUserData = new java.util.concurrent.ConcurrentHashMap<>();

  @SuppressWarnings("unchecked")
  public <T> T getUserData(Key<T> key) {
    return (T) myUserData.get(key);
  }

  public <T> void putUserData(Key<T> key, T value) {
    if (value == null) myUserData.remove(key); else myUserData.put(key, value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VirtualFile && ((VirtualFile)o).myPath.equals(myPath);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myPath);
  }

  @Override
  public String toString() {
    return getUrl();
  }
}
