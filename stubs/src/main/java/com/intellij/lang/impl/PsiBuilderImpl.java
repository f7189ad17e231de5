// Stand-in for the IDE's PsiBuilderImpl: lexes the whole text up front, hands the parser the
// tokens that are neither whitespace nor comments, records its markers as start/done events and
// builds the tree from them. Whitespace and comments before a node's first token stay with the
// parent; those after its last token are left outside it; the root takes the whole text.
package com.intellij.lang.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lexer.Lexer;
import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.tree.IElementType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class PsiBuilderImpl implements PsiBuilder {
  private final ParserDefinition definition;
  private final CharSequence text;
  private final List<IElementType> types = new ArrayList<>();
  private final List<Integer> starts = new ArrayList<>();
  private final List<Integer> ends = new ArrayList<>();
  private final List<Event> events = new ArrayList<>();
  /** Index of the current token (never whitespace or a comment), or the token count at the end. */
  private int current;
  /** Index just past the last consumed token. */
  private int consumedEnd;

  public PsiBuilderImpl(ParserDefinition definition, Lexer lexer, CharSequence text) {
    this.definition = definition;
    this.text = text;
    lexer.start(text);
    while (lexer.getTokenType() != null) {
      types.add(lexer.getTokenType());
      starts.add(lexer.getTokenStart());
      ends.add(lexer.getTokenEnd());
      lexer.advance();
    }
    current = skipHidden(0);
  }

  private boolean hidden(int index) {
    IElementType type = types.get(index);
    return definition.getWhitespaceTokens().contains(type) || definition.getCommentTokens().contains(type);
  }

  private int skipHidden(int index) {
    while (index < types.size() && hidden(index)) index++;
    return index;
  }

  @Override
  public IElementType getTokenType() {
    return current < types.size() ? types.get(current) : null;
  }

  @Override
  public IElementType lookAhead(int steps) {
    int index = current;
    for (int i = 0; i < steps && index < types.size(); i++) index = skipHidden(index + 1);
    return index < types.size() ? types.get(index) : null;
  }

  @Override
  public String getTokenText() {
    return current < types.size() ? text.subSequence(starts.get(current), ends.get(current)).toString() : null;
  }

  @Override
  public IElementType rawLookup(int steps) {
    int index = current + steps;
    return index >= 0 && index < types.size() ? types.get(index) : null;
  }

  @Override
  public int rawTokenTypeStart(int steps) {
    return offsetOf(current + steps);
  }

  @Override
  public CharSequence getOriginalText() {
    return text;
  }

  @Override
  public void advanceLexer() {
    if (current < types.size()) {
      consumedEnd = current + 1;
      current = skipHidden(current + 1);
    }
  }

  @Override
  public boolean eof() {
    return current >= types.size();
  }

  @Override
  public Marker mark() {
    MarkerImpl marker = new MarkerImpl(current);
    events.add(new Event(marker, true, current));
    return marker;
  }

  @Override
  public void error(String message) {
    mark().error(message);
  }

  @Override
  public ASTNode getTreeBuilt() {
    Deque<TreeElement> stack = new ArrayDeque<>();
    TreeElement root = null;
    int token = 0;
    for (int i = 0; i < events.size(); i++) {
      Event event = events.get(i);
      int index = i == 0 ? 0 : i == events.size() - 1 ? types.size() : event.index;
      for (; token < index; token++) {
        stack.peek().addChild(new TreeElement(types.get(token), true, null, starts.get(token), ends.get(token), text, definition));
      }
      if (event.start) {
        MarkerImpl marker = event.marker;
        int offset = root == null ? 0 : offsetOf(marker.start);
        IElementType type = marker.error != null ? TokenType.ERROR_ELEMENT : marker.type;
        TreeElement node = new TreeElement(type, false, marker.error, offset, offset, text, definition);
        if (root == null) root = node; else stack.peek().addChild(node);
        stack.push(node);
      } else {
        TreeElement node = stack.pop();
        node.setEndOffset(index > event.marker.start || node == root ? endOf(index) : node.getStartOffset());
      }
    }
    return root;
  }

  private int offsetOf(int index) {
    return index < types.size() ? starts.get(index) : text.length();
  }

  private int endOf(int index) {
    return index == 0 ? 0 : ends.get(index - 1);
  }

  private static final class Event {
    final MarkerImpl marker;
    final boolean start;
    int index;

    Event(MarkerImpl marker, boolean start, int index) {
      this.marker = marker;
      this.start = start;
      this.index = index;
    }
  }

  private final class MarkerImpl implements Marker {
    int start;
    IElementType type;
    String error;

    MarkerImpl(int start) {
      this.start = start;
    }

    @Override
    public void done(IElementType type) {
      // Unlike the IDE's builder, which reports a marker that is done twice or closed while a
      // marker started after it is still open, this stub makes no such check.
      this.type = type;
      Event previous = events.get(events.size() - 1);
      if (previous.marker == this) {
        // Empty: bind it to the left, before any whitespace or comments.
        int before = events.size() > 1 ? events.get(events.size() - 2).index : 0;
        start = previous.index = Math.max(before, Math.min(start, consumedEnd));
      }
      // Everything recorded since this marker started lies inside it.
      events.add(new Event(this, false, Math.max(consumedEnd, events.get(events.size() - 1).index)));
    }

    @Override
    public void error(String message) {
      this.error = message;
      done(TokenType.ERROR_ELEMENT);
    }
  }
}
