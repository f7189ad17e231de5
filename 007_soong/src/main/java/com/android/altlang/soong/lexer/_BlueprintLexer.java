package com.android.altlang.soong.lexer;

import static com.android.altlang.soong.psi.BlueprintTokenTypes.*;

import com.intellij.lexer.FlexLexer;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;

import java.io.Reader;

/**
 * Hand-written Blueprint lexer in the shape of a generated flex lexer. It has a single state (0)
 * between tokens, so highlighting may restart it at any token start; a block comment is one token.
 */
public class _BlueprintLexer implements FlexLexer {
  private CharSequence buffer = "";
  private int end;
  private int tokenStart;
  private int tokenEnd;
  private int state;

  /**
   * The reader is unused: FlexAdapter hands every buffer over through reset.
   */
  public _BlueprintLexer(Reader reader) {
  }

  @Override
  public void yybegin(int newState) {
    state = newState;
  }

  @Override
  public int yystate() {
    return state;
  }

  @Override
  public int getTokenStart() {
    return tokenStart;
  }

  @Override
  public int getTokenEnd() {
    return tokenEnd;
  }

  @Override
  public void reset(CharSequence buf, int start, int end, int initialState) {
    this.buffer = buf;
    this.tokenStart = start;
    this.tokenEnd = start;
    this.end = end;
    this.state = initialState;
  }

  /**
   * Returns the type of the next token, or null at the end of the buffer. Longest match: "+="
   * before "+", a keyword only when the whole identifier is the keyword.
   */
  @Override
  public IElementType advance() {
    tokenStart = tokenEnd;
    int pos = tokenStart;
    if (pos >= end) {
      return null;
    }
    char c = buffer.charAt(pos);
    IElementType type;
    if (isWhiteSpace(c)) {
      while (pos < end && isWhiteSpace(buffer.charAt(pos))) pos++;
      type = TokenType.WHITE_SPACE;
    } else if (c == '/' && at(pos + 1) == '/') {
      while (pos < end && buffer.charAt(pos) != '\n') pos++;
      type = BP_LINE_COMMENT;
    } else if (c == '/' && at(pos + 1) == '*') {
      pos += 2;
      while (pos < end && !(buffer.charAt(pos) == '*' && at(pos + 1) == '/')) pos++;
      pos = Math.min(end, pos + 2);
      type = BP_BLOCK_COMMENT;
    } else if (c == '"') {
      pos++;
      // An unterminated string stops at the end of its line.
      while (pos < end && buffer.charAt(pos) != '"' && buffer.charAt(pos) != '\n') {
        pos += buffer.charAt(pos) == '\\' && at(pos + 1) != '\n' ? 2 : 1;
      }
      if (pos < end && buffer.charAt(pos) == '"') pos++;
      pos = Math.min(pos, end);
      type = BP_STRING;
    } else if (c == '`') {
      // Raw string: no escapes, may span lines.
      pos++;
      while (pos < end && buffer.charAt(pos) != '`') pos++;
      pos = Math.min(end, pos + 1);
      type = BP_STRING;
    } else if (isDigit(c) || (c == '-' && isDigit(at(pos + 1)))) {
      pos++;
      while (pos < end && isDigit(buffer.charAt(pos))) pos++;
      type = BP_INTEGER;
    } else if (isIdentifierStart(c)) {
      while (pos < end && (isIdentifierStart(buffer.charAt(pos)) || isDigit(buffer.charAt(pos)))) pos++;
      type = keyword(buffer.subSequence(tokenStart, pos).toString());
    } else {
      pos++;
      switch (c) {
        case '+':
          if (at(pos) == '=') {
            pos++;
            type = BP_PLUS_EQUALS;
          } else {
            type = BP_PLUS;
          }
          break;
        case '=': type = BP_EQUALS; break;
        case ':': type = BP_COLON; break;
        case ',': type = BP_COMMA; break;
        case '@': type = BP_AT; break;
        case '{': type = BP_LEFT_BRACE; break;
        case '}': type = BP_RIGHT_BRACE; break;
        case '[': type = BP_LEFT_BRACKET; break;
        case ']': type = BP_RIGHT_BRACKET; break;
        case '(': type = BP_LEFT_PAREN; break;
        case ')': type = BP_RIGHT_PAREN; break;
        default: type = TokenType.BAD_CHARACTER;
      }
    }
    tokenEnd = pos;
    return type;
  }

  private static IElementType keyword(String word) {
    switch (word) {
      case "true": return BP_TRUE;
      case "false": return BP_FALSE;
      case "package": return BP_PACKAGE;
      case "license": return BP_LICENSE;
      default: return BP_IDENTIFIER;
    }
  }

  private char at(int pos) {
    return pos < end ? buffer.charAt(pos) : '\0';
  }

  private static boolean isWhiteSpace(char c) {
    return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f';
  }

  private static boolean isDigit(char c) {
    return c >= '0' && c <= '9';
  }

  private static boolean isIdentifierStart(char c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
  }
}
