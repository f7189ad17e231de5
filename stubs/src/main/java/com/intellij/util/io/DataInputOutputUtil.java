// Stand-in for the IDE's DataInputOutputUtil: non-negative ints in a variable number of bytes
// (seven bits a byte, the high bit set on all but the last).
package com.intellij.util.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class DataInputOutputUtil {
  private DataInputOutputUtil() {
  }

  public static void writeINT(DataOutput out, int value) throws IOException {
    if (value < 0) throw new IllegalArgumentException("Negative value " + value);
    while (value >= 0x80) {
      out.writeByte((value & 0x7F) | 0x80);
      value >>>= 7;
    }
    out.writeByte(value);
  }

  public static int readINT(DataInput in) throws IOException {
    int value = 0;
    for (int shift = 0; ; shift += 7) {
      int b = in.readUnsignedByte();
      value |= (b & 0x7F) << shift;
      if ((b & 0x80) == 0) return value;
    }
  }
}
