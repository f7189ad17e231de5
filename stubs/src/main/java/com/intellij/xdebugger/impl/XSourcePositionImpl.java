// Stand-in for the host IDE's XSourcePositionImpl: the offset is computed from the file's text.
package com.intellij.xdebugger.impl;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XSourcePosition;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public final class XSourcePositionImpl implements XSourcePosition {
  private final VirtualFile myFile;
  private final int myLine;
  private final int myOffset;

  private XSourcePositionImpl(VirtualFile file, int line, int offset) {
    myFile = file;
    myLine = line;
    myOffset = offset;
  }

  /**
   * Unlike the platform, which returns null for a null file, this stub still builds a position:
   * the null-pointer failure inside offsetOf is caught there, and the offset becomes -1.
   */
  public static XSourcePositionImpl create(VirtualFile file, int line, int column) {
    return new XSourcePositionImpl(file, line, offsetOf(file, line, Math.max(column, 0)));
  }

  private static int offsetOf(VirtualFile file, int line, int column) {
    String text;
    try {
      text = new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return -1;
    }
    int offset = 0;
    for (int i = 0; i < line; i++) {
      int next = text.indexOf('\n', offset);
      if (next < 0) return -1;
      offset = next + 1;
    }
    int lineEnd = text.indexOf('\n', offset);
    return Math.min(offset + column, lineEnd < 0 ? text.length() : lineEnd);
  }

  @Override
  public int getLine() {
    return myLine;
  }

  @Override
  public int getOffset() {
    return myOffset;
  }

  @Override
  public VirtualFile getFile() {
    return myFile;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof XSourcePositionImpl other && other.myFile.equals(myFile) && other.myLine == myLine && other.myOffset == myOffset;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myFile, myLine, myOffset);
  }

  @Override
  public String toString() {
    return myFile.getPath() + ":" + (myLine + 1);
  }
}
