/*
 * A braced map node, made of required left and right brace nodes and the list of key-value entry
 * nodes between them.
 */
package com.android.altlang.soong.psi;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface BlueprintMap extends BlueprintPsiCompositeElement {

  @NotNull
  List<BlueprintEntry> getEntryList();

  @NotNull
  BlueprintLeftBrace getLeftBrace();

  @NotNull
  BlueprintRightBrace getRightBrace();

}
