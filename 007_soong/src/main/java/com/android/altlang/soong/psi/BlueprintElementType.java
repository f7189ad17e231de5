package com.android.altlang.soong.psi;

import com.android.altlang.soong.SoongLanguage;
import com.intellij.psi.tree.IElementType;

/**
 * Element type for Blueprint nodes, bound to the Soong language.
 */
public class BlueprintElementType extends IElementType {
  public BlueprintElementType(String debugName) {
    // Every type built here is tied to SoongLanguage, whatever debugName is given.
    super(debugName, SoongLanguage.INSTANCE);
  }
}
