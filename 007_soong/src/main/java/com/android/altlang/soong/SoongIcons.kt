/*
 * Holds one shared SoongIcon per element kind, all created when the object is first accessed.
 */
package com.android.altlang.soong

import javax.swing.Icon

object SoongIcons {
  @JvmField val Blueprint: Icon = SoongIcon("Blueprint")
  @JvmField val Module: Icon = SoongIcon("Module")
  @JvmField val Name: Icon = SoongIcon("Name")
  @JvmField val List: Icon = SoongIcon("List")
  @JvmField val String: Icon = SoongIcon("String")
  @JvmField val Map: Icon = SoongIcon("Map")
  @JvmField val Function: Icon = SoongIcon("Function")
  @JvmField val Bool: Icon = SoongIcon("Bool")
  @JvmField val Integer: Icon = SoongIcon("Integer")
  @JvmField val Package: Icon = SoongIcon("Package")
  @JvmField val License: Icon = SoongIcon("License")
  @JvmField val Tuple: Icon = SoongIcon("Tuple")
}
