package com.android.altlang.dap.runkit.cards

import javax.swing.Icon

/**
 * The group/category a card falls under, with an optional icon.
 */
data class DapCardCategory(val id: String, val displayName: String, val icon: Icon? = null)
