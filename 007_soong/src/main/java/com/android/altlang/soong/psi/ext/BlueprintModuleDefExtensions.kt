/*
 * Reads a module definition's name and module_type from its map's entries.
 */
package com.android.altlang.soong.psi.ext

import com.android.altlang.soong.psi.BlueprintModuleDef

val BlueprintModuleDef.nameValue: String?
  get() = map.nameValue

val BlueprintModuleDef.configModuleType: String?
  get() = map.moduleType
