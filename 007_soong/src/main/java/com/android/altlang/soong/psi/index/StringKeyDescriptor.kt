/*
 * Keys are hashed and compared as plain strings and written as modified UTF-8 through writeUTF,
 * which throws for a string whose encoding exceeds 65535 bytes.
 */
package com.android.altlang.soong.psi.index

import com.intellij.util.io.KeyDescriptor
import java.io.DataInput
import java.io.DataOutput

object StringKeyDescriptor : KeyDescriptor<String> {
    override fun getHashCode(value: String): Int {
        return value.hashCode()
    }

    override fun save(out: DataOutput, value: String) {
        out.writeUTF(value)
    }

    override fun isEqual(val1: String, val2: String): Boolean {
        return val1 == val2
    }

    override fun read(input: DataInput): String {
        return input.readUTF()
    }
}
