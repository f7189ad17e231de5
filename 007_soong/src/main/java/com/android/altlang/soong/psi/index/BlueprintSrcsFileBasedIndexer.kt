/*
 * Builds a file-based index over .bp files. Each key is an absolute path named by a source string,
 * or that path's parent directory, and its value is the list of text offsets of the strings that
 * name it. The indexer resolves each string against the directory of the .bp file that holds it.
 * The Util helpers read the index back, either turning stored offsets into string expressions in
 * the current PSI or listing every indexed path. Offsets are serialized by ListIntDataExternalizer
 * and keys by StringKeyDescriptor.
 */
package com.android.altlang.soong.psi.index

import com.android.altlang.soong.psi.BlueprintStringExpr
import com.android.altlang.soong.psi.BlueprintVisitor
import com.android.altlang.soong.psi.ext.soongCanonicalModuleReference
import com.android.altlang.soong.psi.ext.unquoteIfSource
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID
import java.io.File
import java.util.LinkedHashSet

class BlueprintSrcsFileBasedIndexer : FileBasedIndexExtension<String, List<Int>>() {
    object Util {
        /**
         * One id shared by getName and both lookup helpers, so reads and writes hit the same
         * index.
         */
        val SRC_INDEX_ID: ID<String, List<Int>> = ID.create("buildprint.module.srcs.indexer")

        fun getSourceFileReferences(project: Project, fullPath: String): List<BlueprintStringExpr> {
            val index = FileBasedIndex.getInstance()
            val scope = GlobalSearchScope.allScope(project)

            // A linked set collapses offsets that lead to the same enclosing string expression.
            val result = LinkedHashSet<BlueprintStringExpr>()
            index.processValues(SRC_INDEX_ID, fullPath, null, FileBasedIndex.ValueProcessor { file, value ->
                for (offset in value) {
                    // Stored offsets can outlive the PSI, so invalid files are skipped, as are
                    // offsets with no element or no enclosing string expression.
                    if (!file.isValid) continue

                    val bpFile = PsiManager.getInstance(project).findFile(file) ?: continue
                    val element = bpFile.findElementAt(offset) ?: continue
                    val strExpr = PsiTreeUtil.getParentOfType(element, BlueprintStringExpr::class.java, false) ?: continue

                    result.add(strExpr)
                }
                true
            }, scope)

            // Expressions whose canonical reference has no "(" come first, then ties are ordered
            // by offset and by reference text; the !! assumes every found expression yields a
            // reference.
            return result.sortedWith(
                compareBy<BlueprintStringExpr> { it.soongCanonicalModuleReference()!!.contains("(") }
                    .thenBy { expr -> expr.textOffset }
                    .thenBy { expr -> expr.soongCanonicalModuleReference() }
            )
        }

        /**
         * The folders of a srcs value before its first glob segment: "src/**/*.java" gives "src",
         * "*.c" gives "" and a path without globs is kept whole.
         */
        fun getBaseDir(src: String): String =
            src.split("/").takeWhile { segment -> segment.none { it in "*?[" } }.joinToString("/")

        fun getAllSourceFiles(project: Project): Collection<String> {
            val index = FileBasedIndex.getInstance()
            return index.getAllKeys(SRC_INDEX_ID, project)
        }
    }
    override fun getName(): ID<String, List<Int>> = Util.SRC_INDEX_ID

    override fun getInputFilter(): FileBasedIndex.InputFilter = FileBasedIndex.InputFilter { file ->
        file.name.endsWith(".bp")
    }

    override fun dependsOnFileContent(): Boolean = true

    override fun getValueExternalizer(): ListIntDataExternalizer = ListIntDataExternalizer
    override fun getKeyDescriptor(): StringKeyDescriptor = StringKeyDescriptor

    /**
     * Changing this number makes the platform discard and rebuild the stored index.
     */
    override fun getVersion(): Int = 9

    override fun getIndexer(): DataIndexer<String, List<Int>, FileContent> {
        return DataIndexer { inputData ->
            val file = inputData.psiFile
            // Source strings are relative to the folder holding the .bp file.
            val path = File(file.virtualFile.parent.path)

            val map = mutableMapOf<String, MutableSet<Int>>()
            val visitor = object : BlueprintVisitor<Unit>() {
                override fun visitStringExpr(o: BlueprintStringExpr) {
                    // Strings for which unquoteIfSource gives null are not indexed.
                    val unquoted = o.unquoteIfSource ?: return
                    // For "src/a.java" in /p/Android.bp this gives key /p/src/a.java, and the next
                    // lines also add key /p/src with the same offset.
                    val full = path.resolve(unquoted)
                    map.computeIfAbsent(full.path) { mutableSetOf() }.add(o.textOffset)
                    // Index the parent directory too
                    map.computeIfAbsent(full.parent) { mutableSetOf() }.add(o.textOffset)
                    super.visitStringExpr(o)
                }
            }
            // Every element in the file is handed to the visitor, so nested strings are reached
            // too.
            PsiTreeUtil.processElements(file) {
                it.accept(visitor)
                true
            }
            map.mapValues { it.value.toList() }
        }
    }
}
