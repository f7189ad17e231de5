package com.android.altlang.dap.runkit.cards

import com.android.altlang.dap.runkit.model.DapLaunchTemplateModel

import javax.swing.JComponent

/**
 * An editor fragment a debugger module contributes, so a module can offer an editable concept the
 * core has no token for.
 */
interface DapEditorContribution {

  /** Stable id for this contribution. */
  val id: String

  /** Display title. */
  val title: String

  /** Whether [model] carries a value for this contribution. */
  fun hasValue(model: DapLaunchTemplateModel): Boolean

  /** Clear this contribution's value from [model]. */
  fun clearValue(model: DapLaunchTemplateModel)

  /** Build the editor component for [model]. */
  fun createComponent(model: DapLaunchTemplateModel): JComponent
}
