// Stand-in for the host IDE's LightVirtualFile: a file held in memory under a name, with its text.
package com.intellij.testFramework;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.vfs.VirtualFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public class LightVirtualFile extends VirtualFile {
  private final String myName;
  private final FileType myFileType;
  private final CharSequence myContent;
  private boolean myWritable = true;

  public LightVirtualFile(String name, CharSequence content) {
    this(name, null, content);
  }

  public LightVirtualFile(String name, FileType fileType, CharSequence content) {
    super(Path.of(name));
    myName = name;
    myFileType = fileType;
    myContent = content;
  }

  public CharSequence getContent() {
    return myContent;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getPath() {
    return "/" + myName;
  }

  @Override
  public String getUrl() {
    return "mock://" + getPath();
  }

  @Override
  public VirtualFile getParent() {
    return null;
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public boolean isWritable() {
    return myWritable;
  }

  public void setWritable(boolean writable) {
    myWritable = writable;
  }

  @Override
  public boolean isInLocalFileSystem() {
    return false;
  }

  @Override
  public Path toNioPath() {
    throw new UnsupportedOperationException("A light file has no path on disk: " + myName);
  }

  @Override
  public FileType getFileType() {
    return myFileType != null ? myFileType : FileTypeManager.getInstance().getFileTypeByFileName(myName);
  }

  /**
   * Always UTF-8 here; the IDE's light file encodes the text with its own charset.
   */
  @Override
  public byte[] contentsToByteArray() {
    return myContent.toString().getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public boolean equals(Object o) {
    return this == o;
  }

  @Override
  public int hashCode() {
    return System.identityHashCode(this);
  }
}
