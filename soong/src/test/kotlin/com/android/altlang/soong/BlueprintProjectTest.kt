/*
 * Builds a small checkout in the temp folder before each test and checks the project-wide features
 * against it. The checkout has a .repo marker, a root Android.bp, and lib/Android.bp with
 * variables and target and arch selectors. It also has lib/other.bp, app/Android.bp with tests and
 * a soong_config_module_type, a manifest and some empty sources. The features are the field, srcs,
 * summary and module type indexes, goto declaration, the usages inlay hints and their popups, the
 * open-Blueprint action and run/debug info. refs renders elements as their text plus a //dir:name
 * reference, adding the file name in parentheses when it is not Android.bp.
 */
package com.android.altlang.soong

import com.android.altlang.soong.psi.ext.soongCanonicalModuleReference
import com.android.altlang.soong.psi.index.BlueprintModuleDefFieldIndexer
import com.android.altlang.soong.psi.index.BlueprintModuleSummaryIndex
import com.android.altlang.soong.psi.index.BlueprintModuleTypeIndex
import com.android.altlang.soong.psi.index.BlueprintSrcsFileBasedIndexer
import com.android.altlang.soong.run.RunDebugInfo
import com.intellij.codeInsight.hints.declarative.InlayActionHandler
import com.intellij.codeInsight.hints.declarative.InlayHintsProvider
import com.intellij.codeInsight.hints.declarative.SharedBypassCollector
import com.intellij.codeInsight.hints.declarative.impl.InlayTreeSinkImpl
import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The project-wide jobs (indexes, references, usages, the action, run info) on a small checkout. */
class BlueprintProjectTest {
  @TempDir
  lateinit var temp: Path

  private lateinit var files: BlueprintTestFiles

  /**
   * A getter, so it always follows the files instance that checkout replaces before each test.
   */
  private val project get() = files.project

  @BeforeEach
  fun checkout() {
    // .repo makes temp the checkout root, so the root module's reference is //:root_lib.
    Files.createDirectories(temp.resolve(".repo"))
    files = BlueprintTestFiles(temp)
    files.parse("cc_library { name: \"root_lib\" }\n")
    // libs is set with = and extended with +=, and shared_libs adds ["libm"], so the summary must
    // evaluate all three parts.
    files.parse(
      "libs = [\"liblog\"]\nlibs += [\"libc\"]\n" +
        "cc_library {\n  name: \"libx\",\n  srcs: [\"x.c\", \"src/*.c\"],\n  shared_libs: libs + [\"libm\"],\n" +
        "  target: { android: { enabled: true }, host: { enabled: false } },\n  arch: { arm64: { srcs: [\"arm.c\"] } },\n}\n",
      "lib/Android.bp")
    files.parse("cc_library { name: \"liby\", srcs: [\"x.c\"], static_libs: [\":libx\"] }\n", "lib/other.bp")
    files.parse(
      "cc_test { name: \"app_test\", shared_libs: [\"libx\"] }\nandroid_test { name: \"AppTests\" }\n" +
        "soong_config_module_type { name: \"my_type\", module_type: \"cc_library\" }\nmy_type { name: \"m\" }\n",
      "app/Android.bp")
    Files.createDirectories(temp.resolve("lib/src"))
    Files.writeString(temp.resolve("app/AndroidManifest.xml"), "<manifest package=\"com.example.tests\"/>")
    // The sources exist on disk so the action test can find them as virtual files.
    listOf("lib/x.c", "lib/src/a.c", "app/t.c").forEach { Files.writeString(temp.resolve(it), "") }
  }

  private fun psi(path: String) =
    PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(temp.resolve(path))!!)!!

  private fun refs(strings: List<PsiElement>) = strings.map { "${it.text} ${it.soongCanonicalModuleReference()}" }

  @Test
  fun `the field index finds definitions by name and by field value, with wildcard keys`() {
    val fields = BlueprintModuleDefFieldIndexer.Util
    assertEquals(listOf("\"libx\" //lib:libx"), refs(fields.getModuleDefByName(project, "libx")))
    // The key "*" matches any field. The value keeps its colon, matching liby's static_libs entry.
    assertEquals(listOf("\":libx\" //lib:liby (other.bp)"), refs(fields.getModuleDefFields(project, "*", ":libx")))
    // Only app_test lists libx in shared_libs, and libx's own name field is not a shared_libs
    // value.
    assertEquals(listOf("\"libx\" //app:app_test"), refs(fields.getModuleDefFields(project, "shared_libs", "libx")))
    // my_type and m count as module names because each definition has a name field.
    assertEquals(setOf("root_lib", "libx", "liby", "app_test", "AppTests", "my_type", "m"), fields.getAllModuleNames(project).toSet())
    assertEquals(listOf("\"root_lib\" //:root_lib"), refs(fields.getModuleDefByName(project, "root_lib")))
  }

  @Test
  fun `the srcs index keys each source and its folder`() {
    val srcs = BlueprintSrcsFileBasedIndexer.Util
    // Both modules list x.c relative to lib, so the absolute path lib/x.c leads to two references.
    assertEquals(listOf("\"x.c\" //lib:libx", "\"x.c\" //lib:liby (other.bp)"), refs(srcs.getSourceFileReferences(project, "$temp/lib/x.c")))
    assertEquals(listOf("\"src/*.c\" //lib:libx"), refs(srcs.getSourceFileReferences(project, "$temp/lib/src")))
    assertEquals(setOf("lib/x.c", "lib", "lib/src/*.c", "lib/src", "lib/arm.c"),
      srcs.getAllSourceFiles(project).map { temp.relativize(Path.of(it)).toString() }.toSet())
  }

  @Test
  fun `the summary and module type indexes evaluate variables and selectors`() {
    val summary = BlueprintModuleSummaryIndex.Util.getSummariesByName(project, "libx").single().summary
    // The values come in the order liblog from =, libc from +=, then libm from the inline list.
    assertEquals(listOf("liblog", "libc", "libm"), summary.sharedLibs)
    // arm.c from the arm64 selector follows the top-level srcs.
    assertEquals(listOf("x.c", "src/*.c", "arm.c"), summary.srcs)
    assertEquals(listOf(true, false), listOf(summary.targetAndroidEnabled, summary.targetHostEnabled))
    // m is not listed, although its type my_type wraps cc_library.
    assertEquals(listOf("libx", "liby", "root_lib"), BlueprintModuleTypeIndex.Util.getModuleNamesByType(project, "cc_library"))
    assertEquals(listOf("app_test"),
      BlueprintModuleSummaryIndex.Util.getSummariesByRuleTypes(project, listOf("cc_test", "java_test")).map { it.summary.name })
    val appFile = LocalFileSystem.getInstance().findFileByNioFile(temp.resolve("app/Android.bp"))!!
    // The modules come back in the order they appear in app/Android.bp.
    assertEquals(listOf("app_test", "AppTests", "my_type", "m"),
      BlueprintModuleSummaryIndex.Util.getSummariesInFile(project, appFile).map { it.summary.name })
  }

  @Test
  fun `references and goto declaration lead module names and module types to their definitions`() {
    val app = psi("app/Android.bp")
    val handler = ExtensionPointName.create<GotoDeclarationHandler>("com.intellij.gotoDeclarationHandler").extensionList.single()
    // Finds the first occurrence of text in the app file, takes the element at that offset, and
    // asks the one registered handler for its targets.
    fun goto(text: String) = app.text.indexOf(text).let { refs(handler.getGotoDeclarationTargets(app.findElementAt(it), it, null).map { e -> e!! }) }
    assertEquals(listOf("\"libx\" //lib:libx"), goto("\"libx\""))
    // A use of a module type leads to the soong_config_module_type that defines it.
    assertEquals(listOf("\"my_type\" //app:my_type"), goto("my_type {"))
    // "m" is a module's own name, so it has no target.
    assertEquals(emptyList<String>(), goto("\"m\""))
    val other = psi("lib/other.bp")
    val offset = other.text.indexOf(":libx")
    // The offset of :libx falls inside the string, and the colon form still leads to libx.
    assertEquals(listOf("\"libx\" //lib:libx"), refs(handler.getGotoDeclarationTargets(other.findElementAt(offset), offset, null).map { it!! }))
  }

  @Test
  fun `usages inlay hints count the usages and their handlers list them`() {
    val lib = psi("lib/Android.bp")
    // The editor supplies only a document over the file's text and a panel, which the mouse event
    // below takes as its source.
    val editor = object : Editor {
      private val component = JPanel()
      override fun getDocument() = DocumentImpl(lib.text)
      override fun getComponent() = component
    }
    val provider = LanguageExtension<InlayHintsProvider>("com.intellij.codeInsight.declarativeInlayProvider").forLanguage(SoongLanguage.INSTANCE)!!
    val collector = provider.createCollector(lib, editor) as SharedBypassCollector
    val sink = InlayTreeSinkImpl()
    PsiTreeUtil.processElements(lib) { collector.collectFromElement(it, sink); true }
    val lists = sink.hints.map { hint ->
      val (text, action) = hint.texts.single()
      // Counts the popups before the click, so the popup this click opens can be picked out.
      val shown = ListPopup.SHOWN.size
      InlayActionHandler.getActionHandler(action!!.handlerId)!!
        .handleClick(EditorMouseEvent(editor, MouseEvent(editor.component, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false)), action.payload)
      // The popup may appear asynchronously, so the test polls every 10 ms for up to 10 seconds.
      // drop(shown).single() fails if no popup or more than one appeared.
      val deadline = System.currentTimeMillis() + 10_000
      while (ListPopup.SHOWN.size == shown && System.currentTimeMillis() < deadline) Thread.sleep(10)
      text to ListPopup.SHOWN.drop(shown).single().actions.map { it.templateText }
    }
    // Each hint's label is paired with the texts of the actions in the popup it opens.
    assertEquals(listOf(
      "2 Usages" to listOf("//lib:liby (other.bp)", "//app:app_test"),
      "1 Other Usage" to listOf("//lib:liby (other.bp)"),
    ), lists)
  }

  @Test
  fun `the action opens the bp file listing a source or its folder, else the nearest Android bp`() {
    // The action event's data context answers only VIRTUAL_FILE. The function returns the file
    // selected afterwards, relative to temp.
    fun open(path: String): String {
      val file = LocalFileSystem.getInstance().findFileByNioFile(temp.resolve(path))!!
      ActionManager.getInstance().getAction("Soong.OpenCorrespondingBlueprintFile")
        .actionPerformed(AnActionEvent(project) { if (it == CommonDataKeys.VIRTUAL_FILE.name) file else null })
      return temp.relativize(FileEditorManager.getInstance(project).selectedFiles.single().toNioPath()).toString()
    }
    assertEquals("lib/Android.bp", open("lib/x.c"))
    assertEquals("lib/Android.bp", open("lib/src/a.c"))
    // t.c is in no srcs, so the nearest Android.bp, app's, is opened.
    assertEquals("app/Android.bp", open("app/t.c"))
  }

  @Test
  fun `run debug info tells android tests, native tests in a checkout and other modules apart`() {
    // The android_test gets an atest attach strategy with the package name read from the
    // AndroidManifest.xml in its folder.
    assertEquals(RunDebugInfo.AtestAttachStrategy("com.example.tests", "android_test", RunDebugInfo.TargetMachine.Device),
      RunDebugInfo.getRunDebugInfo(project, "AppTests"))
    // The backslashes stop Kotlin from interpolating, so the expected paths keep ${TARGET_ARCH}
    // and ${TARGET_ARCH_VARIANT} as written.
    val intermediates = "out/soong/.intermediates/app/app_test/android_\${TARGET_ARCH}_\${TARGET_ARCH_VARIANT}"
    assertEquals(RunDebugInfo.NativeLaunchStrategy("app_test", "cc_test", RunDebugInfo.TargetMachine.Device,
      listOf("$intermediates/unstripped"), "$intermediates/app_test"), RunDebugInfo.getRunDebugInfo(project, "app_test"))
    // A library is neither kind of test, so its run/debug info is unknown.
    assertEquals(RunDebugInfo.UnknownRunDebugInfo, RunDebugInfo.getRunDebugInfo(project, "libx"))
  }
}
