package com.android.altlang.examples.other

import com.android.altlang.google3.Google3PathProvider
import com.intellij.extapi.psi.PsiFileBase
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.ide.plugins.PluginLoader
import com.intellij.lang.Commenter
import com.intellij.lang.Language
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.FileViewProvider
import java.nio.file.Path
import javax.swing.Icon

/** Plays another plug-in's C/C++ language. */
object CxxLanguage : Language("C/C++")

/** Plays that plug-in's C/C++ file type for `.cc` files. */
object CxxFileType : LanguageFileType(CxxLanguage) {
  override fun getName(): String = "C/C++ (other plug-in)"
  override fun getDescription(): String = "C/C++ file of another plug-in"
  override fun getDefaultExtension(): String = "cc"
  override fun getIcon(): Icon? = null
}

/** Plays that plug-in's C/C++ PSI file (its parser is not needed here). */
class CxxFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, CxxLanguage)

/** Plays another plug-in's commenter for VSIDL files, which have no parser: `//` and `/* */`. */
class VsidlCommenter : Commenter {
  override fun getLineCommentPrefix(): String = "//"
  override fun getBlockCommentPrefix(): String = "/*"
  override fun getBlockCommentSuffix(): String = "*/"
  override fun getCommentedBlockCommentPrefix(): String? = null
  override fun getCommentedBlockCommentSuffix(): String? = null
}

/** Claims files under a folder named `google3` and maps them into a CitC client of that name. */
class FolderGoogle3PathProvider : Google3PathProvider {
  override fun isGoogle3File(file: VirtualFile, project: Project): Boolean = "/google3/" in file.path

  override fun getGoogle3Path(file: VirtualFile, project: Project): Path? =
    Path.of("/google/src/cloud/example/example/google3", file.path.substringAfter("/google3/"))
}

/**
 * Registers, as the host would from that plug-in's plugin.xml, another plug-in that contributes
 * the C/C++ file type for `cc`, the VSIDL commenter, a google3 path provider, the ciderlsp
 * supported extensions `cc` and `go`, and two ciderlsp options.
 */
fun registerOtherGoogle3Plugin() {
  val loader = CxxLanguage::class.java.classLoader
  val plugin = IdeaPluginDescriptorImpl("com.android.altlang.examples.google3", "Google3 languages", CxxLanguage::class.java.protectionDomain.codeSource.location, loader)
  fun register(point: String, vararg attributes: Pair<String, String>) =
    PluginLoader.area.registerExtension(point, ExtensionsAreaImpl.Declaration(plugin, mapOf(*attributes)))
  register("com.intellij.fileType", "name" to CxxFileType.name, "implementationClass" to CxxFileType::class.java.name,
    "fieldName" to "INSTANCE", "language" to "C/C++", "extensions" to "cc")
  register("com.intellij.lang.commenter", "language" to "vsidl", "implementationClass" to VsidlCommenter::class.java.name)
  register("com.android.altlang.google3.pathProvider", "implementation" to FolderGoogle3PathProvider::class.java.name)
  register("com.android.altlang.google3.ciderLspSupportFileProvider", "extensions" to "cc; go")
  register("com.android.altlang.google3.ciderLspOption", "value" to "--example_option=1")
  register("com.android.altlang.google3.ciderLspOption", "value" to "--verbose")
}
