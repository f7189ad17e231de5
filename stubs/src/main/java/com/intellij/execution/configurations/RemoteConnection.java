// Stand-in for the IDE's RemoteConnection: where a debugger meets a JVM over JDWP.
package com.intellij.execution.configurations;

public class RemoteConnection {
  private final String myHostName;
  private final String myAddress;

  public RemoteConnection(boolean useSockets, String hostName, String address, boolean serverMode) {
    myHostName = hostName;
    myAddress = address;
  }

  public String getHostName() {
    return myHostName;
  }

  public String getAddress() {
    return myAddress;
  }
}
