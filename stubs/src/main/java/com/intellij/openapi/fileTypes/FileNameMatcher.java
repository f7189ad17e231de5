// Stand-in for the host IDE's FileNameMatcher.
package com.intellij.openapi.fileTypes;

public interface FileNameMatcher {
}
