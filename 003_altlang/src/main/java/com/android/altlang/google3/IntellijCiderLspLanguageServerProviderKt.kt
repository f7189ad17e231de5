package com.android.altlang.google3

/**
 * Compared with PsiFile language.id; must equal the platform's C/C++ ID exactly.
 */
internal const val CXX_LANGUAGE_ID = "C/C++"
