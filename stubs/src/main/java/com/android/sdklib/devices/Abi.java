// Stand-in for the SDK's Abi: the Android ABIs, printed under their names (arm64-v8a, ...).
package com.android.sdklib.devices;

public enum Abi {
  ARMEABI("armeabi"),
  ARMEABI_V7A("armeabi-v7a"),
  ARM64_V8A("arm64-v8a"),
  X86("x86"),
  X86_64("x86_64"),
  RISCV64("riscv64");

  private final String myName;

  Abi(String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
