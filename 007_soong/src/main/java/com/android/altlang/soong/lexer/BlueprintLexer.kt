/*
 * Adapts the _BlueprintLexer scanner to IntelliJ's Lexer interface through FlexAdapter.
 */
package com.android.altlang.soong.lexer

import com.intellij.lexer.FlexAdapter

class BlueprintLexer : FlexAdapter(_BlueprintLexer(null))
