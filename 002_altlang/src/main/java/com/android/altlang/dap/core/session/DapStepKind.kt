/*
 * Enumerates three step kinds, OVER, INTO and OUT, with no other members.
 */
package com.android.altlang.dap.core.session

enum class DapStepKind { OVER, INTO, OUT }
