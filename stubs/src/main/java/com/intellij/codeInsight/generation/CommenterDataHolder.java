// Stand-in for the IDE's CommenterDataHolder: the state a self-managing commenter keeps for one
// comment action.
package com.intellij.codeInsight.generation;

public abstract class CommenterDataHolder {
}
