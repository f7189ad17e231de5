// Stand-in for the IDE's Kotlin helper that makes a smart pointer to an element.
package com.intellij.psi

fun <E : PsiElement> E.createSmartPointer(): SmartPsiElementPointer<E> = SmartPointerManager.createPointer(this)
