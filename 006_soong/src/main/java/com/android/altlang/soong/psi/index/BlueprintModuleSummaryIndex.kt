/*
 * Builds an IntelliJ file-based index that maps each module name in a `.bp` file to compact
 * summaries of that module's definitions. Indexing first gathers every top-level variable
 * assignment in the file, then evaluates each module's properties against those variables,
 * including nested target, arch and multilib maps. Each summary records flags, name lists and
 * which platforms the module is enabled for. The `Util` query methods read the index back, either
 * by name, per file, for the whole project, or by rule type, which first narrows the files through
 * `BlueprintModuleTypeIndex`.
 */
package com.android.altlang.soong.psi.index

import com.android.altlang.soong.BlueprintFileType
import com.android.altlang.soong.psi.BlueprintExpr
import com.android.altlang.soong.psi.BlueprintFile
import com.android.altlang.soong.psi.BlueprintMap
import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.BlueprintPrimary
import com.android.altlang.soong.psi.BlueprintTopLevel
import com.android.altlang.soong.psi.ext.getValueExpr
import com.android.altlang.soong.psi.ext.unquotedText
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.FileTypeIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID
import com.intellij.util.io.DataExternalizer

/**
 * A FileBasedIndex that extracts basic metadata for [BlueprintModuleDef]s.
 */
class BlueprintModuleSummaryIndex : FileBasedIndexExtension<String, List<BlueprintModuleSummary>>() {

    object Util {
        /**
         * Shared by `getName` and every query below, so the indexer and the readers always address
         * the same index.
         */
        val INDEX_ID = ID.create<String, List<BlueprintModuleSummary>>("blueprint.module.summary.index")

        /**
         * Returns a list of all indexed [BlueprintModuleSummary]s that match the provided [moduleName].
         */
        fun getSummariesByName(
            project: Project,
            moduleName: String,
        ): List<IndexedBlueprintModule> {
            // `processValues` calls the processor once for each file whose entry has this name, so
            // results from all files are gathered here.
            val summaries = mutableListOf<IndexedBlueprintModule>()
            FileBasedIndex.getInstance().processValues(
                INDEX_ID,
                moduleName,
                null,
                FileBasedIndex.ValueProcessor { file, fileSummaries ->
                    if (file.isValid) {
                        // One file can yield several summaries under the same name, because the
                        // indexer groups a file's modules by name.
                        for (summary in fileSummaries) {
                            summaries += IndexedBlueprintModule(file, summary)
                        }
                    }
                    // Returning true lets the lookup continue, so every matching file is visited
                    // instead of stopping at the first.
                    true
                },
                GlobalSearchScope.allScope(project)
            )
            return summaries
        }

        /**
         * Returns a list of indexed [BlueprintModuleSummary]s matching the provided [ruleTypes].
         */
        fun getSummariesByRuleTypes(
            project: Project,
            ruleTypes: Collection<String>
        ): List<IndexedBlueprintModule> {
            val fileBasedIndex = FileBasedIndex.getInstance()
            val scope = GlobalSearchScope.allScope(project)
            // The `toSet` step drops files that match more than one requested rule type, so their
            // summaries are not added twice.
            val files = ruleTypes
                .flatMap { ruleType ->
                    fileBasedIndex.getContainingFiles(
                        BlueprintModuleTypeIndex.Util.INDEX_ID,
                        "$ruleType:*",
                        scope
                    )
                }
                .toSet()
            // A file found by rule type can also define modules of other types, so its full
            // summary list is filtered again by `ruleType`.
            return files
                .flatMap { file ->
                    getSummariesInFile(project, file)
                }
                .filter { it.summary.ruleType in ruleTypes }
        }

        /**
         * Returns all [BlueprintModuleSummary]s in a [bpFile] in order of their appearance.
         */
        fun getSummariesInFile(
            project: Project,
            bpFile: VirtualFile
        ): List<IndexedBlueprintModule> {
            // An invalid file returns an empty list without reading the index.
            if (!bpFile.isValid) return emptyList()
            // `getFileData` returns this file's name-to-list map, and grouping by name has lost
            // source order. Sorting by `textOffset` restores it. For example, "b" at 10, "a" at 50
            // and "b" at 90 are stored as b:[10,90] and a:[50], and sorting gives 10, 50, 90.
            return FileBasedIndex.getInstance()
                .getFileData(INDEX_ID, bpFile, project)
                .values
                .flatten()
                .sortedBy { it.textOffset }
                .map { IndexedBlueprintModule(bpFile, it) }
        }

        /**
         * Returns all [BlueprintModuleSummary]s in the project.
         */
        fun getAllSummaries(
            project: Project
        ) = FileTypeIndex.getFiles(
            BlueprintFileType.Util.fileType,
            GlobalSearchScope.allScope(project)
        )
            .flatMap { file ->
                getSummariesInFile(project, file)
            }
    }

    override fun getName() = Util.INDEX_ID

    /**
     * Raising this number makes the platform rebuild the index, which is needed whenever the
     * indexer output or the stored format changes.
     */
    override fun getVersion() = 6

    /**
     * Files are admitted by extension only. The indexer then also checks that the parsed file is a
     * `BlueprintFile`.
     */
    override fun getInputFilter() = FileBasedIndex.InputFilter { file -> file.name.endsWith(".bp") }

    /**
     * Content is required so that `FileContent` carries the parsed PSI file that the indexer
     * reads.
     */
    override fun dependsOnFileContent() = true

    override fun getIndexer(): DataIndexer<String, List<BlueprintModuleSummary>, FileContent> {
        return DataIndexer {
            val file = it.psiFile
            // Any file that did not parse as a Blueprint file contributes no keys.
            if (file !is BlueprintFile) return@DataIndexer emptyMap()
            val summaries = extractSummariesFromFile(file)
            // Modules are keyed by evaluated name. Modules that share a name within one file end
            // up in the same list.
            summaries.groupBy { it.name }
        }
    }

    override fun getKeyDescriptor() = StringKeyDescriptor

    override fun getValueExternalizer() = BlueprintModuleSummaryListExternalizer

    companion object {
        /**
         * Pairs an axis (`target`, `arch` or `multilib`) with the key written under that axis.
         */
        private data class Selector(val axis: String, val name: String)

        /**
         * Order matters, because `lastEnabled` scans in reverse. An explicit `android` setting
         * therefore beats `bionic`, which beats `linux`.
         */
        private val ANDROID_TARGET_SELECTORS = listOf("linux", "bionic", "android").map { Selector("target", it) }
        /**
         * An enabled target entry with one of these names makes the module count as
         * Android-enabled, whatever the generic Android entries say.
         */
        private val ANDROID_ARCH_TARGET_SELECTORS =
            setOf("android32", "android64",
                "android_arm", "android_arm64",
                "android_x86", "android_x86_64",
                "android_riscv64")
        /**
         * Reversed scanning gives the later, narrower entries priority. For example,
         * `linux_glibc_x86_64` outranks `host`.
         */
        private val HOST_SELECTORS = listOf(
            Selector("target", "host"),
            Selector("target", "linux"),
            Selector("target", "host_linux"),
            Selector("target", "linux_glibc"),
            Selector("target", "not_windows"),
            Selector("arch", "x86_64"),
            Selector("multilib", "lib64"),
            Selector("target", "linux_x86_64"),
            Selector("target", "linux_musl_x86_64"),
            Selector("target", "linux_glibc_x86_64"),
        )

        /**
         * Target keys whose non-source properties (dylibs, defaults, etc.) are
         * platform-specific and should be ignored. Sources within these targets
         * are still collected.
         */
        private val IGNORED_TARGET_SELECTORS = setOf("darwin", "windows")

        /**
         * Extracts a [BlueprintModuleSummary] from a [moduleDef].
         */
        fun extractModuleSummary(moduleDef: BlueprintModuleDef): BlueprintModuleSummary? {
            // Variables are collected again on every call here. Bulk indexing instead reuses one
            // variable map per file.
            val file = moduleDef.containingFile as? BlueprintFile
            val fileVars = file?.let { collectFileVariables(it) } ?: emptyMap()
            return extractModuleSummary(moduleDef, fileVars)
        }

        /**
         * Only direct top-level children are read. Summaries keep source order, and modules
         * without an evaluable name are dropped.
         */
        private fun extractSummariesFromFile(file: BlueprintFile): List<BlueprintModuleSummary> {
            val fileVars = collectFileVariables(file)
            return file.children.filterIsInstance<BlueprintTopLevel>()
                .mapNotNull { it.moduleDef }
                .mapNotNull { extractModuleSummary(it, fileVars) }
        }

        /**
         * Every assignment in the file is collected before any module is evaluated. A module
         * therefore sees variables defined after it.
         */
        private fun collectFileVariables(file: BlueprintFile): Map<String, List<BlueprintExpr>> {
            val vars = mutableMapOf<String, MutableList<BlueprintExpr>>()
            file.children.filterIsInstance<BlueprintTopLevel>().forEach { topLevel ->
                topLevel.assignment?.let { assignment ->
                    vars[assignment.identifierExpr.text] = mutableListOf(assignment.expr)
                }
                // `=` replaces the variable's list, while `+=` appends to it and creates the list
                // if needed. `a = ["x"]`, then `a += ["y"]`, stores two expressions, and a later
                // `a = ...` resets the list to one.
                topLevel.assignmentPlus?.let { assignment ->
                    vars.getOrPut(assignment.identifierExpr.text) { mutableListOf() }.add(assignment.expr)
                }
            }
            return vars
        }

        private fun extractModuleSummary(
            moduleDef: BlueprintModuleDef,
            fileVars: Map<String, List<BlueprintExpr>>,
        ): BlueprintModuleSummary? {
            val ruleType = moduleDef.moduleType.text
            val map = moduleDef.map

            // A null name makes this return null, so modules whose `name` cannot be evaluated to a
            // string never reach the index.
            val name = evalString(map.getValueExpr("name"), fileVars) ?: return null
            
            val configModuleType = evalString(map.getValueExpr("module_type"), fileVars)
            // These stay nullable, so a property that is absent or cannot be evaluated remains
            // distinct from an explicit false.
            val hostSupported = evalBoolean(map.getValueExpr("host_supported"), fileVars)
            val deviceSupported = evalBoolean(map.getValueExpr("device_supported"), fileVars)
            val enabled = evalBoolean(map.getValueExpr("enabled"), fileVars)
            // Only an explicit true counts. Any one of the four properties set to true marks the
            // module.
            val isVendorOrProprietary = evalBoolean(map.getValueExpr("vendor"), fileVars) == true ||
                evalBoolean(map.getValueExpr("proprietary"), fileVars) == true ||
                evalBoolean(map.getValueExpr("soc_specific"), fileVars) == true ||
                evalBoolean(map.getValueExpr("device_specific"), fileVars) == true
            val isProductSpecific = evalBoolean(map.getValueExpr("product_specific"), fileVars) == true
            
            val testConfig = evalString(map.getValueExpr("test_config"), fileVars)
            val autoTestConfig = evalBoolean(map.getValueExpr("auto_test_config"), fileVars)
            // The top-level `unit_test` wins. `test_options.unit_test` is consulted only when the
            // top-level value is null.
            val unitTest = evalBoolean(map.getValueExpr("unit_test"), fileVars)
                ?: getNestedMap(map, "test_options")?.let { evalBoolean(it.getValueExpr("unit_test"), fileVars) }
            val testPerSrc = evalBoolean(map.getValueExpr("test_per_src"), fileVars)

            // Top-level `defaults` are read here, and `collectSrcsAndLibsFromMap` adds them again
            // along with nested ones. The set removes the duplicates.
            val defaults = mutableSetOf<String>()
            defaults += evalStringList(map.getValueExpr("defaults"), fileVars)

            val symlinks = mutableSetOf<String>()
            symlinks += evalStringList(map.getValueExpr("symlinks"), fileVars)

            val testSuites = mutableSetOf<String>()
            testSuites += evalStringList(map.getValueExpr("test_suites"), fileVars)

            val sharedLibs = mutableSetOf<String>()
            val srcs = mutableSetOf<String>()
            // Fills the four sets from the module map and, recursively, from its target, arch and
            // multilib maps.
            collectSrcsAndLibsFromMap(map, fileVars, srcs, sharedLibs, defaults, symlinks)

            val selectorEnabled = collectSelectorEnabled(map, fileVars)
            // True if any enabled setting sits on the arch or multilib axis, or on an Android
            // arch-specific target. Otherwise the Android target priority decides. For example,
            // `target: {android: {enabled: false}}` together with `arch: {arm64: {enabled: true}}`
            // gives true.
            val targetAndroidEnabled = if (selectorEnabled.any { (selector, enabled) ->
                    enabled && (selector.axis != "target" || selector.name in ANDROID_ARCH_TARGET_SELECTORS)
                }) {
                true
            } else {
                // With `target: {linux: {enabled: true}, android: {enabled: false}}` and no other
                // axes, `android` is checked first and the result is false. With no matching
                // entries the result is null.
                lastEnabled(ANDROID_TARGET_SELECTORS, selectorEnabled)
            }
            // With `host` enabled and `linux_glibc` disabled, `linux_glibc` comes later in the
            // list, so the result is false.
            val targetHostEnabled = lastEnabled(HOST_SELECTORS, selectorEnabled)

            // `mutableSetOf` keeps insertion order, so each list follows first appearance in the
            // source.
            return BlueprintModuleSummary(
                name = name,
                ruleType = ruleType,
                textOffset = moduleDef.textOffset,
                configModuleType = configModuleType,
                defaults = defaults.toList(),
                hostSupported = hostSupported,
                deviceSupported = deviceSupported,
                enabled = enabled,
                targetAndroidEnabled = targetAndroidEnabled,
                targetHostEnabled = targetHostEnabled,
                vendorOrProprietary = isVendorOrProprietary,
                productSpecific = isProductSpecific,
                symlinks = symlinks.toList(),
                sharedLibs = sharedLibs.toList(),
                srcs = srcs.toList(),
                testSuites = testSuites.toList(),
                testConfig = testConfig,
                autoTestConfig = autoTestConfig,
                unitTest = unitTest,
                testPerSrc = testPerSrc
            )
        }

        private fun collectSrcsAndLibsFromMap(
            map: BlueprintMap,
            fileVars: Map<String, List<BlueprintExpr>>,
            srcs: MutableSet<String>,
            sharedLibs: MutableSet<String>,
            defaults: MutableSet<String>,
            symlinks: MutableSet<String>,
        ) {
            // Entries are visited in source order, which sets the order of the collected names.
            map.entryList.forEach { entry ->
                val key = entry.key.text
                val expr = entry.expr
                when (key) {
                    "test_srcs", "srcs" -> {
                        srcs += evalStringList(expr, fileVars)
                    }

                    "dylibs", "shared_libs", "runtime_libs" -> {
                        sharedLibs += evalStringList(expr, fileVars)
                    }

                    "defaults" -> {
                        defaults += evalStringList(expr, fileVars)
                    }

                    "symlinks" -> {
                        symlinks += evalStringList(expr, fileVars)
                    }

                    "src", "main" -> {
                        evalString(expr, fileVars)?.let { srcs += it }
                    }

                    "target" -> {
                        // A `target` value that is not a map literal is skipped, and the loop
                        // moves to the next entry.
                        val targetMap = expr.primary.map ?: return@forEach
                        targetMap.entryList.forEach targetEntry@{ targetEntry ->
                            val selector = targetEntry.key.text
                            val selectorMap = targetEntry.expr.primary.map ?: return@targetEntry
                            // For `darwin` and `windows` blocks, only sources are collected.
                            if (selector in IGNORED_TARGET_SELECTORS) {
                                // Only collect sources from these platforms; ignore
                                // all other properties which may be platform-specific.
                                collectSrcsOnlyFromMap(selectorMap, fileVars, srcs)
                            } else {
                                // Recursing with the same sets merges the selector block's values
                                // into the module-wide totals.
                                collectSrcsAndLibsFromMap(
                                    selectorMap, fileVars, srcs, sharedLibs, defaults, symlinks,
                                )
                            }
                        }
                    }

                    "arch", "multilib" -> {
                        // Every arch or multilib selector is merged without filtering, so sources
                        // and libraries for all architectures are collected.
                        val selectorMap = expr.primary.map ?: return@forEach
                        selectorMap.entryList.forEach { selectorEntry ->
                            val nestedMap = selectorEntry.expr.primary.map ?: return@forEach
                            // Recursion also walks any target, arch or multilib maps nested inside
                            // a selector.
                            collectSrcsAndLibsFromMap(nestedMap, fileVars, srcs, sharedLibs, defaults, symlinks)
                        }
                    }
                }
            }
        }

        /** Collects only `srcs`/`test_srcs`/`src`/`main` from a platform-specific map, ignoring all other properties. */
        private fun collectSrcsOnlyFromMap(
            map: BlueprintMap,
            fileVars: Map<String, List<BlueprintExpr>>,
            srcs: MutableSet<String>,
        ) {
            map.entryList.forEach { entry ->
                val key = entry.key.text
                val expr = entry.expr
                when (key) {
                    "test_srcs", "srcs" -> {
                        srcs += evalStringList(expr, fileVars)
                    }

                    "src", "main" -> {
                        evalString(expr, fileVars)?.let { srcs += it }
                    }
                }
            }
        }

        /**
         * Returns null when the key is absent or its value is not a map literal.
         */
        private fun getNestedMap(map: BlueprintMap, key: String): BlueprintMap? {
            val expr = map.getValueExpr(key) ?: return null
            return expr.primary.map
        }

        private fun collectSelectorEnabled(
            map: BlueprintMap,
            fileVars: Map<String, List<BlueprintExpr>>,
        ): Map<Selector, Boolean> {
            // A linked map keeps axis-then-source order. A repeated selector key keeps its last
            // value.
            val result = linkedMapOf<Selector, Boolean>()
            listOf("target", "arch", "multilib").forEach { axis ->
                val axisMap = getNestedMap(map, axis) ?: return@forEach
                axisMap.entryList.forEach { entry ->
                    val selectorMap = entry.expr.primary.map ?: return@forEach
                    // Selectors whose `enabled` is absent or cannot be evaluated are left out, so
                    // `lastEnabled` passes over them.
                    val enabled = evalBoolean(selectorMap.getValueExpr("enabled"), fileVars) ?: return@forEach
                    result[Selector(axis, entry.key.text)] = enabled
                }
            }
            return result
        }

        private fun lastEnabled(
            selectors: List<Selector>,
            selectorEnabled: Map<Selector, Boolean>,
        ): Boolean? {
            // Returns the first stored value found from the end of the priority list, or null when
            // none of the selectors is set.
            return selectors.asReversed().firstNotNullOfOrNull { selectorEnabled[it] }
        }

        /**
         * Concatenates string literals and string variables joined by `+`. With `p = "lib"`, `p +
         * "foo"` gives "libfoo". An unknown variable, a cycle or any other kind of primary makes
         * the whole result null.
         */
        private fun evalString(
            expr: BlueprintExpr?,
            fileVars: Map<String, List<BlueprintExpr>>,
            visitedVars: Set<String> = emptySet(),
        ): String? {
            if (expr == null) return null
            val parts = mutableListOf<String>()
            // One primary for the head plus one for each `+` tail.
            val primaries = listOf(expr.primary) + expr.exprTailList.map { it.plusExprTail.primary }

            for (primary in primaries) {
                val stringExpr = primary.stringExpr
                if (stringExpr != null) {
                    parts += stringExpr.unquotedText
                    continue
                }
                val identifierExpr = primary.identifierExpr
                if (identifierExpr != null) {
                    val varName = identifierExpr.text
                    // Guards against cycles. With `a = b` and `b = a`, evaluation returns null
                    // instead of recursing without end.
                    if (varName in visitedVars) return null
                    val assigned = fileVars[varName] ?: return null
                    for (subExpr in assigned) {
                        // A variable built with `+=` contributes all of its assigned pieces in
                        // order. If any piece fails, the whole string is null.
                        parts += evalString(subExpr, fileVars, visitedVars + varName) ?: return null
                    }
                    continue
                }
                // Lists, maps, booleans and other primaries cannot form a string.
                return null
            }
            return parts.takeIf { it.isNotEmpty() }?.joinToString(separator = "")
        }

        private fun evalBoolean(
            expr: BlueprintExpr?,
            fileVars: Map<String, List<BlueprintExpr>>,
            visitedVars: Set<String> = emptySet(),
        ): Boolean? {
            if (expr == null) return null
            // Expressions containing `+` are not evaluated as booleans.
            if (expr.exprTailList.isNotEmpty()) return null
            val primary = expr.primary
            primary.booleanExpr?.let {
                // Only the literal text "true" gives true. Any other boolean literal gives false.
                return it.text == "true"
            }
            primary.identifierExpr?.let {
                val varName = it.text
                if (varName in visitedVars) return null
                // Unlike string evaluation, only the variable's last assignment is used. An
                // unknown variable yields null.
                return fileVars[varName]?.lastOrNull()?.let { subExpr -> evalBoolean(subExpr, fileVars, visitedVars + varName) }
            }
            return null
        }

        /**
         * Never returns null. An absent property yields an empty list.
         */
        private fun evalStringList(
            expr: BlueprintExpr?,
            fileVars: Map<String, List<BlueprintExpr>>,
            visitedVars: Set<String> = emptySet(),
        ): List<String> {
            if (expr == null) return emptyList()
            val result = mutableListOf<String>()
            val primaries = listOf(expr.primary) + expr.exprTailList.map { it.plusExprTail.primary }
            
            for (primary in primaries) {
                // Primaries that are neither lists nor variables contribute nothing, rather than
                // failing the whole list.
                collectPrimaryStrings(primary, fileVars, visitedVars, result)
            }
            return result
        }

        private fun collectPrimaryStrings(
            primary: BlueprintPrimary,
            fileVars: Map<String, List<BlueprintExpr>>,
            visitedVars: Set<String>,
            out: MutableList<String>,
        ) {
            // Each item is evaluated on its own, and items that fail are dropped. With `x`
            // undefined, `["a", x]` gives ["a"].
            primary.list?.let {
                it.exprList.forEach { itemExpr ->
                    evalString(itemExpr, fileVars, visitedVars)?.let { s -> out += s }
                }
                return
            }
            primary.identifierExpr?.let {
                val varName = it.text
                // A cyclic variable reference contributes nothing.
                if (varName in visitedVars) return
                val assigned = fileVars[varName] ?: return
                for (subExpr in assigned) {
                    // Every `+=` piece is expanded. `s = ["a.c"]` followed by `s += ["b.c"]`
                    // yields ["a.c", "b.c"].
                    out += evalStringList(subExpr, fileVars, visitedVars + varName)
                }
                return
            }
        }
    }
}
