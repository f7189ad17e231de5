/*
 * Writes each offset list as its length followed by every int, and read takes them in that same
 * order, so an empty list is stored as a single zero.
 */
package com.android.altlang.soong.psi.index

import com.intellij.util.io.DataExternalizer
import java.io.DataInput
import java.io.DataOutput

object ListIntDataExternalizer : DataExternalizer<List<Int>> {
    override fun save(out: DataOutput, values: List<Int>) {
        out.writeInt(values.size)
        values.forEach(out::writeInt)
    }

    override fun read(input: DataInput): List<Int>? {
        val len = input.readInt()
        return (0 until len).map { input.readInt() }
    }
}
