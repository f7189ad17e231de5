/*
 * Sealed marker type for parsed Soong metadata.
 */
package com.android.altlang.soong.soong

sealed interface Metadata
