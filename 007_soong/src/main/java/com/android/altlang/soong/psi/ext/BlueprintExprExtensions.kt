package com.android.altlang.soong.psi.ext

import com.android.altlang.soong.psi.BlueprintExpr
import com.android.altlang.soong.psi.BlueprintList
import com.android.altlang.soong.psi.BlueprintStringExpr

/**
 * Both getters yield null once the expression has any tail, so only a bare primary qualifies.
 */
val BlueprintExpr.string: BlueprintStringExpr?
  get() = when {
    exprTailList.isNotEmpty() -> null
    else -> primary.stringExpr
  }

val BlueprintExpr.list: BlueprintList?
  get() = when {
    exprTailList.isNotEmpty() -> null
    else -> primary.list
  }
