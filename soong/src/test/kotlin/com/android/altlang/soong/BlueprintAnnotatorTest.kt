/*
 * Checks the Soong annotator, looked up through the annotator extension, together with the
 * metadata and HTML helpers it uses. annotate visits every PSI element of a parsed file and makes
 * each one the holder's current element before calling the annotator. It then renders each
 * annotation as the annotated text plus the external name of its text attributes, in the order
 * they were added. Files are parsed by BlueprintTestFiles into one project rooted at the temp
 * folder, so a module defined in one parsed file is visible from another.
 */
package com.android.altlang.soong

import com.android.altlang.soong.editor.html.BlueprintHtmlBuilder
import com.android.altlang.soong.editor.syntax.BlueprintSyntaxHighlightingColors
import com.android.altlang.soong.psi.BlueprintIdentifierExpr
import com.android.altlang.soong.psi.ext.metadataPath
import com.android.altlang.soong.soong.SoongMetadata
import com.intellij.codeInsight.daemon.impl.AnnotationHolderImpl
import com.intellij.lang.LanguageExtension
import com.intellij.lang.annotation.Annotator
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The annotator as plugin.xml registers it, with the Soong metadata it resolves names in. */
class BlueprintAnnotatorTest {
  @TempDir
  lateinit var temp: Path

  private fun annotate(file: PsiFile): List<String> {
    // forLanguage gives null when no annotator is registered for Soong, and the !! fails the test
    // at once in that case.
    val annotator = LanguageExtension<Annotator>("com.intellij.annotator").forLanguage(SoongLanguage.INSTANCE)!!
    val holder = AnnotationHolderImpl()
    // The callback returns true, so the walk carries on over the whole file rather than stopping
    // at the first element.
    PsiTreeUtil.processElements(file) {
      holder.setCurrentElement(it)
      annotator.annotate(it, holder)
      true
    }
    // The annotation's range, applied to the file text, recovers the annotated word.
    return holder.map { "${it.range.substring(file.text)} ${it.textAttributes.externalName}" }
  }

  @Test
  fun `metadata names, module names, keywords, booleans and comments are annotated`() {
    val files = BlueprintTestFiles(temp)
    // Defines "used" in a second file, so the reference to it in cc_binary resolves. bin and x are
    // referenced nowhere, so they are marked unused.
    files.parse("cc_library { name: \"used\" }\n", "lib/Android.bp")
    val file = files.parse(
      "/* c */ package { default_applicable_licenses: [] }\n" +
        "cc_binary {\n  name: \"bin\",\n  shared_libs: [\"used\"],\n  host_supported: true,\n  bogus: 1,\n}\n" +
        "no_such_type { name: \"x\" }\n")
    val annotations = annotate(file)
    // Known module types and properties are resolved. Under the unknown type no_such_type, even
    // name is unresolved.
    assertEquals(listOf(
      "/* c */ BLUEPRINT_BLOCK_COMMENT",
      "package BLUEPRINT_KEYWORD",
      "default_applicable_licenses BLUEPRINT_RESOLVED_PROPERTY",
      "cc_binary BLUEPRINT_RESOLVED_MODULE",
      "name BLUEPRINT_RESOLVED_PROPERTY",
      "bin BLUEPRINT_UNUSED_MODULE_NAME",
      "shared_libs BLUEPRINT_RESOLVED_PROPERTY",
      "used BLUEPRINT_RESOLVED_STRING_REFERENCE",
      "host_supported BLUEPRINT_RESOLVED_PROPERTY",
      "true BLUEPRINT_BOOLEAN",
      "bogus BLUEPRINT_UNRESOLVED_PROPERTY",
      "no_such_type BLUEPRINT_UNRESOLVED_MODULE",
      "name BLUEPRINT_UNRESOLVED_PROPERTY",
      "x BLUEPRINT_UNUSED_MODULE_NAME",
    ), annotations)
  }

  @Test
  fun `a tuple select and a broken file annotate without an exception`() {
    val files = BlueprintTestFiles(temp)
    val select = files.parse(
      "cc_library {\n  name: \"l\",\n  srcs: select((arch(), os()), { (\"arm64\", any @ o): [o], (default, default): [] }),\n" +
        "  target: { android: { enabled: true } },\n}\n" +
        "f(name = x)\n")
    assertTrue(annotate(select).contains("srcs BLUEPRINT_RESOLVED_PROPERTY"))
    // metadataPath joins the enclosing module type and property keys with slashes. Inside a
    // select, the selector function names follow select; in f(name = x), both the argument name
    // and its value sit under f.
    val identifiers = PsiTreeUtil.findChildrenOfType(select, BlueprintIdentifierExpr::class.java).associate { it.text to it.metadataPath }
    assertEquals("cc_library/srcs/select/arch", identifiers["arch"])
    assertEquals("cc_library/srcs/select/os", identifiers["os"])
    assertEquals("f/x", identifiers["x"])
    assertEquals("f/name", identifiers["name"])
    assertEquals("cc_library/target/android/enabled", identifiers["enabled"])
    // The file has a missing comma, an unterminated string and a broken entry. The module type
    // before these errors is still annotated.
    val broken = files.parse("cc_binary {\n  srcs: [\"a.c\" \"b.c\"],\n  stem: \"open,\n  x y: {\n", "broken.bp")
    assertTrue(annotate(broken).contains("cc_binary BLUEPRINT_RESOLVED_MODULE"))
  }

  @Test
  fun `tooltip text whose key has no colour in the scheme is written without one`() {
    val html = BlueprintHtmlBuilder().append("a", BlueprintSyntaxHighlightingColors.KEYWORD)
      .append("b", BlueprintSyntaxHighlightingColors.STRING_LITERAL, "monospace").toString()
    // KEYWORD has a colour in the scheme and is written with it. STRING_LITERAL has none, so only
    // its font family is written.
    assertEquals("<html><span style='color:#0033B3;'>a</span><span style='font-family:monospace'>b</span></html>", html)
  }

  @Test
  fun `metadata lookups fall back to target, arch and multilib selectors and strip their scope`() {
    // Each metadata value is rendered as its property type, or as "module" when it is not a
    // Property. The result is null when no metadata is found for the key.
    fun type(key: String) = SoongMetadata.getMetadata(key)?.values?.joinToString { (it as? com.android.altlang.soong.soong.Property)?.type ?: "module" }
    assertEquals("list of string", type("cc_library/cflags"))
    // The static scope segment is stripped, so the key resolves to the same property as
    // cc_library/cflags.
    assertEquals("list of string", type("cc_library/static/cflags"))
    assertEquals("target", type("cc_library/target/android"))
    assertEquals("arch", type("cc_library/arch/arm64"))
    assertEquals("multilib", type("cc_library/multilib/lib32"))
    assertEquals("string", type("cc_library/multilib/lib64/suffix"))
    // The target and arch selectors are stripped one after another, leaving cc_library/cflags.
    assertEquals("list of string", type("cc_library/target/android/arch/arm64/cflags"))
    assertEquals("bool", type("cc_library/test_options/unit_test"))
    assertEquals("module", type("android_test"))
    // An unknown selector value, or an unknown property under a known selector, gives null rather
    // than a fallback.
    assertNull(type("cc_library/target/mars"))
    assertNull(type("cc_library/target/android/bogus"))
  }
}
