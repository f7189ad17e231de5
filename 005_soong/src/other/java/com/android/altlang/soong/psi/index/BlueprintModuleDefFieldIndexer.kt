/*
 * Builds and queries a file-based index over .bp files that maps string keys to lists of integer
 * offsets. During indexing, each PSI element is handed to an IndexerVisitor, which fills a shared
 * map from key to offsets, and that map is then frozen into read-only lists. During a query, Util
 * looks up one key, maps each stored offset back to its enclosing BlueprintStringExpr, and returns
 * the matches in a stable order.
 */
package com.android.altlang.soong.psi.index

import com.android.altlang.soong.psi.BlueprintStringExpr
import com.android.altlang.soong.psi.ext.soongCanonicalModuleReference
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.PsiElementProcessor
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID

/**
 * This file contains the FileBasedIndexExtension used to index named fields in module definition.
 */
class BlueprintModuleDefFieldIndexer : FileBasedIndexExtension<String, List<Int>>() {

    override fun getName(): ID<String, List<Int>> = Util.FIELD_INDEX_ID
    override fun getKeyDescriptor(): StringKeyDescriptor = StringKeyDescriptor
    override fun getInputFilter(): FileBasedIndex.InputFilter = FileBasedIndex.InputFilter { file ->
        file.name.endsWith(".bp")
    }
    override fun dependsOnFileContent() = true
    /**
     * Bump this whenever the stored key or value format changes, so that existing index data is
     * rebuilt.
     */
    override fun getVersion(): Int = 1
    override fun getIndexer(): DataIndexer<String, List<Int>, FileContent> = DataIndexer<String, List<Int>, FileContent> { inputData ->
        val file = inputData.psiFile
        val output = mutableMapOf<String, MutableList<Int>>()
        val visitor = IndexerVisitor(output)
        // The processor always returns true, so traversal never stops early and every element of
        // the file is visited.
        PsiTreeUtil.processElements(file, PsiElementProcessor<PsiElement> { element ->
            element.accept(visitor)
            true
        })
        // Copies each mutable list into a read-only list before the map is returned to the index.
        output.mapValues { it.value.toList() }.toMap()
    }

    override fun getValueExternalizer() = ListIntDataExternalizer

    object Util {
        val FIELD_INDEX_ID: ID<String, List<Int>> =
            ID.create<String, List<Int>>("buildprint.module.field.indexer")

        fun getModuleDefByName(project: Project, name: String): List<BlueprintStringExpr> =
            getModuleDefFields(project, "name", name)

        fun getAllModuleNames(project: Project): Collection<String> =
            getModuleDefByName(project, "*").map { it.unquotedText }

        fun getModuleDefFields(project: Project, fieldName: String, fieldValue: String): List<BlueprintStringExpr> {
            val index = FileBasedIndex.getInstance()
            val scope = GlobalSearchScope.allScope(project)
            // This is a set, so an expression reached through several stored offsets is kept only
            // once.
            val elements = mutableSetOf<BlueprintStringExpr>()
            val processor = FileBasedIndex.ValueProcessor<List<Int>> { file, offsets ->
                for (offset in offsets) {
                    // Files deleted or invalidated since indexing are skipped.
                    if (!file.isValid) {
                        continue
                    }
                    val psiFile = PsiManager.getInstance(project).findFile(file) ?: continue
                    val element = psiFile.findElementAt(offset) ?: continue
                    // The offset may land on a leaf token, so the search starts at that element
                    // itself and walks up to the nearest string expression.
                    val name = PsiTreeUtil.getParentOfType(element, BlueprintStringExpr::class.java, false) ?: continue
                    if (name.soongCanonicalModuleReference() == null) {
                        continue
                    }
                    elements.add(name)
                }
                true
            }
            // Keys are stored as "<field name>:<field value>".
            index.processValues(FIELD_INDEX_ID, "$fieldName:$fieldValue", null, processor, scope)
            // Sorting by text, then file path, then offset gives a deterministic order whatever
            // order the index yields values in.
            return elements.sortedWith(
                compareBy<BlueprintStringExpr> { it.unquotedText }
                    .thenBy { it.containingFile.virtualFile.path }
                    .thenBy { it.textOffset }
            )
        }
    }
}
