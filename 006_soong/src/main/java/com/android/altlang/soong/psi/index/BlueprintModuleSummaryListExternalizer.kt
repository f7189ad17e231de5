/*
 * Converts a list of module summaries to a binary stream and back, for storage in an index. `save`
 * writes a count and then each summary's fields in a fixed order. `read` consumes them in the same
 * order. The format has no field tags or names, so adding, removing or reordering a field means
 * changing both methods together. Helpers encode a nullable string as a presence flag plus text, a
 * nullable boolean as a single tri-state byte, and a string list as a count followed by its items.
 */
package com.android.altlang.soong.psi.index

import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.DataInputOutputUtil
import com.intellij.util.io.IOUtil
import java.io.DataInput
import java.io.DataOutput

object BlueprintModuleSummaryListExternalizer :
  DataExternalizer<List<BlueprintModuleSummary>> {

  override fun save(out: DataOutput, value: List<BlueprintModuleSummary>) {
    // The record count comes first so `read` knows how many summaries follow and can size its list
    // up front.
    DataInputOutputUtil.writeINT(out, value.size)
    // Each write here must match the argument order in `read`; a single mismatch shifts every
    // later byte and garbles the rest of the stream.
    value.forEach { summary ->
      IOUtil.writeUTF(out, summary.name)
      IOUtil.writeUTF(out, summary.ruleType)
      DataInputOutputUtil.writeINT(out, summary.textOffset)
      writeNullableString(out, summary.configModuleType)
      writeStringList(out, summary.defaults)
      writeNullableBoolean(out, summary.hostSupported)
      writeNullableBoolean(out, summary.deviceSupported)
      writeNullableBoolean(out, summary.enabled)
      writeNullableBoolean(out, summary.targetAndroidEnabled)
      writeNullableBoolean(out, summary.targetHostEnabled)
      // These two flags are non-nullable, so they take a plain boolean rather than the tri-state
      // byte.
      out.writeBoolean(summary.vendorOrProprietary)
      out.writeBoolean(summary.productSpecific)
      writeStringList(out, summary.symlinks)
      writeStringList(out, summary.sharedLibs)
      writeStringList(out, summary.srcs)
      writeStringList(out, summary.testSuites)
      writeNullableString(out, summary.testConfig)
      writeNullableBoolean(out, summary.autoTestConfig)
      writeNullableBoolean(out, summary.unitTest)
      writeNullableBoolean(out, summary.testPerSrc)
    }
  }

  override fun read(input: DataInput): List<BlueprintModuleSummary> {
    val size = DataInputOutputUtil.readINT(input)
    // The capacity comes straight from the stored count.
    val result = ArrayList<BlueprintModuleSummary>(size)
    repeat(size) {
      result +=
        BlueprintModuleSummary(
          name = IOUtil.readUTF(input),
          ruleType = IOUtil.readUTF(input),
          textOffset = DataInputOutputUtil.readINT(input),
          configModuleType = readNullableString(input),
          defaults = readStringList(input),
          hostSupported = readNullableBoolean(input),
          deviceSupported = readNullableBoolean(input),
          enabled = readNullableBoolean(input),
          targetAndroidEnabled = readNullableBoolean(input),
          targetHostEnabled = readNullableBoolean(input),
          vendorOrProprietary = input.readBoolean(),
          productSpecific = input.readBoolean(),
          symlinks = readStringList(input),
          sharedLibs = readStringList(input),
          srcs = readStringList(input),
          testSuites = readStringList(input),
          testConfig = readNullableString(input),
          autoTestConfig = readNullableBoolean(input),
          unitTest = readNullableBoolean(input),
          testPerSrc = readNullableBoolean(input),
        )
    }
    return result
  }

  private fun writeNullableString(out: DataOutput, value: String?) {
    // The presence flag lets `readNullableString` tell null apart from any string value without
    // reading further.
    out.writeBoolean(value != null)
    value?.let { IOUtil.writeUTF(out, it) }
  }

  private fun readNullableString(input: DataInput): String? {
    return if (input.readBoolean()) IOUtil.readUTF(input) else null
  }

  private fun writeNullableBoolean(out: DataOutput, value: Boolean?) {
    // One byte holds all three states: null is written as 0, false as 1 and true as 2.
    out.writeByte(
      when (value) {
        null -> 0
        false -> 1
        true -> 2
      }
    )
  }

  private fun readNullableBoolean(input: DataInput): Boolean? {
    // Any byte other than 1 or 2 decodes as null, including the 0 that `writeNullableBoolean` uses
    // for null.
    return when (input.readByte().toInt()) {
      1 -> false
      2 -> true
      else -> null
    }
  }

  private fun writeStringList(out: DataOutput, list: List<String>) {
    DataInputOutputUtil.writeINT(out, list.size)
    list.forEach { IOUtil.writeUTF(out, it) }
  }

  private fun readStringList(input: DataInput): List<String> {
    val size = DataInputOutputUtil.readINT(input)
    // A zero count returns the shared empty list instead of allocating one.
    if (size == 0) {
      return emptyList()
    }
    return ArrayList<String>(size).apply { repeat(size) { _ -> add(IOUtil.readUTF(input)) } }
  }
}
