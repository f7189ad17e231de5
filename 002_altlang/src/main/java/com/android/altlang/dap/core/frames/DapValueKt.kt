@file:JvmName("DapValueKt")

package com.android.altlang.dap.core.frames

/**
 * Declared type names that are treated as primitive values.
 */
internal val PRIMITIVE_TYPES = setOf(
    // Plain scalar types.
    "int", "integer", "long", "short", "byte", "char", "character", "bool", "boolean",
    "float", "double",
    // Sized integer and float types.
    "uint", "uint8", "uint16", "uint32", "uint64",
    "int8", "int16", "int32", "int64",
    "float32", "float64",
    // Strings.
    "string"
)
