/*
 * A reference that spans its whole source element and always resolves to one fixed target. The
 * target is held through a smart pointer, so it can follow PSI changes and resolves to null once
 * the target is gone.
 */
package com.android.altlang.soong.refs

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer

class BlueprintReference<T : PsiElement>(
  private val debugString: String,
  target: PsiElement,
  ref: T
) : PsiReferenceBase<T>(ref, TextRange(0, ref.textLength), true) {
  private val target: SmartPsiElementPointer<PsiElement> = SmartPointerManager.createPointer(target)

  /**
   * Returns null when the smart pointer no longer points at a live element.
   */
  override fun resolve(): PsiElement? {
    return target.element
  }

  override fun toString(): String {
    val ref = element.text
    val refFile = element.containingFile.virtualFile.path
    val refRange = element.textRange

    val resolved = resolve()

    // Prints "unresolved" instead of a file path when resolve() returns null.
    val targetDescription = if (resolved != null) {
      val targetFile = resolved.containingFile.virtualFile.path
      val targetRange = resolved.textRange
      "$targetFile$targetRange"
    } else {
      "unresolved"
    }

    return "$ref ($debugString) : $refFile$refRange -> $targetDescription"
  }
}
