// Stand-in for the host IDE's GeneralCommandLine: an executable, its parameters and extra
// environment, started as a process that inherits this process's environment.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeneralCommandLine {
  private String myExePath;
  private final List<String> myParameters = new ArrayList<>();
  private final Map<String, String> myEnvironment = new LinkedHashMap<>();

  public GeneralCommandLine(String... command) {
    this(Arrays.asList(command));
  }

  public GeneralCommandLine(List<String> command) {
    if (!command.isEmpty()) {
      myExePath = command.get(0);
      myParameters.addAll(command.subList(1, command.size()));
    }
  }

  public String getExePath() { return myExePath; }

  public List<String> getParametersList() { return myParameters; }

  public GeneralCommandLine withParameters(List<String> parameters) {
    myParameters.addAll(parameters);
    return this;
  }

  public Map<String, String> getEnvironment() { return myEnvironment; }

  public GeneralCommandLine withEnvironment(String key, String value) {
    myEnvironment.put(key, value);
    return this;
  }

  public List<String> getCommandLineList() {
    List<String> result = new ArrayList<>();
    result.add(myExePath);
    result.addAll(myParameters);
    return result;
  }

  public String getCommandLineString() {
    // Joins with bare spaces, unlike the IDE, which quotes parameters that contain spaces.
    return String.join(" ", getCommandLineList());
  }

  public Process createProcess() throws ExecutionException {
    // No check for a missing executable here, unlike the IDE, which throws an ExecutionException
    // when none is set.
    ProcessBuilder builder = new ProcessBuilder(getCommandLineList());
    builder.environment().putAll(myEnvironment);
    try {
      return builder.start();
    }
    catch (IOException e) {
      throw new ExecutionException("Cannot run program \"" + myExePath + "\": " + e.getMessage(), e);
    }
  }

  @Override
  public String toString() {
    return getCommandLineString();
  }
}
