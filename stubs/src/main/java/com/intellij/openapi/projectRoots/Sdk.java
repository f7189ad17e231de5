// Stand-in for the IDE's Sdk: a configured JDK (none are configured here).
package com.intellij.openapi.projectRoots;

public interface Sdk {
}
