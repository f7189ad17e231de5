// Stand-in for the IDE's FlexAdapter: adapts a FlexLexer to the Lexer interface, one token ahead.
package com.intellij.lexer;

import com.intellij.psi.tree.IElementType;
import java.io.IOException;
import java.io.UncheckedIOException;

public class FlexAdapter extends Lexer {
  private final FlexLexer flex;
  private IElementType tokenType;
  private CharSequence buffer;
  private int tokenStart;
  private int tokenEnd;
  private int bufferEnd;
  private int state;
  private boolean scanned;

  public FlexAdapter(FlexLexer flex) {
    this.flex = flex;
  }

  @Override
  public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
    this.buffer = buffer;
    this.tokenStart = this.tokenEnd = startOffset;
    this.bufferEnd = endOffset;
    flex.reset(buffer, startOffset, endOffset, initialState);
    scanned = false;
  }

  @Override
  public int getState() {
    locateToken();
    return state;
  }

  @Override
  public IElementType getTokenType() {
    locateToken();
    return tokenType;
  }

  @Override
  public int getTokenStart() {
    locateToken();
    return tokenStart;
  }

  @Override
  public int getTokenEnd() {
    locateToken();
    return tokenEnd;
  }

  @Override
  public void advance() {
    locateToken();
    scanned = false;
  }

  @Override
  public CharSequence getBufferSequence() {
    return buffer;
  }

  @Override
  public int getBufferEnd() {
    return bufferEnd;
  }

  private void locateToken() {
    if (scanned) return;
    state = flex.yystate();
    // A scanner error propagates from here, with an IOException wrapped as unchecked, unlike the
    // IDE's adapter, which catches it and gives the rest of the buffer as one bad-character token.
    try {
      tokenType = flex.advance();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    tokenStart = flex.getTokenStart();
    tokenEnd = flex.getTokenEnd();
    scanned = true;
  }
}
