// Stand-in for the host IDE's HtmlChunk: a piece of HTML; text chunks are escaped.
package com.intellij.openapi.util.text;

public final class HtmlChunk {
  private final String myHtml;

  private HtmlChunk(String html) {
    myHtml = html;
  }

  public static HtmlChunk text(String text) {
    return new HtmlChunk(StringUtil.escapeXmlEntities(text));
  }

  @Override
  public String toString() {
    return myHtml;
  }
}
