// Stand-in for the IDE's RunProfileState: the state of a run configuration being started.
package com.intellij.execution.configurations;

public interface RunProfileState {}
