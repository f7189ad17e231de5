// Stand-in for the IDE's TokenSet: an immutable set of element types.
package com.intellij.psi.tree;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class TokenSet {
  private final Set<IElementType> types;

  private TokenSet(IElementType[] types) {
    this.types = new LinkedHashSet<>(Arrays.asList(types));
  }

  public static TokenSet create(IElementType... types) {
    return new TokenSet(types);
  }

  public boolean contains(IElementType type) {
    return types.contains(type);
  }

  public IElementType[] getTypes() {
    return types.toArray(new IElementType[0]);
  }
}
