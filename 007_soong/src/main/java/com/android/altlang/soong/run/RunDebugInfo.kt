/*
 * Works out how to run or debug a Blueprint module, given its name. getRunDebugInfo looks up the
 * module definitions with that name through the field index. For each one it reads the rule type
 * and the host_supported field, then builds a strategy for that rule type. An android_test gets an
 * attach strategy whose process name comes from the package attribute in its manifest. A cc_test
 * gets a native launch strategy with paths under the Soong intermediates directory. The first
 * definition that resolves is returned, and otherwise UnknownRunDebugInfo.
 */
package com.android.altlang.soong.run

import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.ext.findUpNotNull
import com.android.altlang.soong.psi.ext.getValueExpr
import com.android.altlang.soong.psi.ext.unquotedText
import com.android.altlang.soong.psi.index.BlueprintModuleDefFieldIndexer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.util.regex.Pattern

sealed interface RunDebugInfo {
    enum class TargetMachine { Host, Device }

    /**
     * Shared view of both resolved strategies, so callers can read the process name, rule type and
     * machine without matching on the concrete class.
     */
    interface ResolvedRunDebugInfo {
        val processName: String
        val ruleType: String
        val targetMachine: TargetMachine
    }

    object UnknownRunDebugInfo : RunDebugInfo

    data class AtestAttachStrategy(
        override val processName: String,
        override val ruleType: String,
        override val targetMachine: TargetMachine
    ) : RunDebugInfo, ResolvedRunDebugInfo

    data class NativeLaunchStrategy(
        override val processName: String,
        override val ruleType: String,
        override val targetMachine: TargetMachine,
        val symbolDirs: List<String>,
        val localOutput: String?
    ) : RunDebugInfo, ResolvedRunDebugInfo

    companion object {
        fun getRunDebugInfo(project: Project, moduleName: String): RunDebugInfo {
            val moduleDefNameExprs = BlueprintModuleDefFieldIndexer.Util.getModuleDefByName(project, moduleName)

            for (exprElement in moduleDefNameExprs) {
                // Index hits are name expressions, so climb to the enclosing module definition and
                // skip any hit that is not inside one.
                val moduleDef = exprElement.findUpNotNull { it as? BlueprintModuleDef } ?: continue

                val ruleType = moduleDef.moduleType.text

                // Only the literal value "true" selects Host; a missing field or any other value
                // gives Device.
                val hostSupported = moduleDef.map.getValueExpr("host_supported")?.unquotedText == "true"
                val targetMachine = if (hostSupported) TargetMachine.Host else TargetMachine.Device

                when (ruleType) {
                    "android_test" -> {
                        val processName = findAndroidTestProcessName(moduleDef)
                        // If the manifest or its package attribute can't be found, nothing is
                        // returned here and the loop moves on to the next definition with the same
                        // name.
                        if (processName != null) {
                            return AtestAttachStrategy(processName, ruleType, targetMachine)
                        }
                    }
                    "cc_test" -> {
                        // A cc_test without a name field is skipped.
                        val testName = moduleDef.map.getValueExpr("name")?.unquotedText ?: continue
                        val bpFile = moduleDef.containingFile.virtualFile
                        // Walk up to the checkout root, i.e. the directory holding ".repo"
                        var currentDir: VirtualFile? = bpFile.parent
                        var projectRoot: VirtualFile? = null
                        // Stops at the nearest ancestor of the Blueprint file's directory that
                        // holds a .repo directory; if none exists up to the filesystem root,
                        // relPath stays null and this definition is skipped.
                        while (currentDir != null) {
                            if (currentDir.findChild(".repo")?.isDirectory == true) {
                                projectRoot = currentDir
                                break
                            }
                            currentDir = currentDir.parent
                        }

                        val relPath = if (projectRoot != null) {
                            VfsUtilCore.getRelativePath(bpFile.parent, projectRoot)
                        } else null

                        if (relPath != null) {
                            // Example: a Blueprint file at <root>/system/foo/Android.bp with name
                            // foo_test gives
                            // out/soong/.intermediates/system/foo/foo_test/android_${TARGET_ARCH}_${TARGET_ARCH_VARIANT};
                            // the escaped dollars keep these placeholders as literal text rather
                            // than Kotlin templates.
                            val intermediatePath = "out/soong/.intermediates/$relPath/$testName/android_\${TARGET_ARCH}_\${TARGET_ARCH_VARIANT}"
                            return NativeLaunchStrategy(
                                processName = testName,
                                ruleType = ruleType,
                                targetMachine = targetMachine,
                                symbolDirs = listOf("$intermediatePath/unstripped"),
                                localOutput = "$intermediatePath/$testName"
                            )
                        }
                    }
                }
            }

            return UnknownRunDebugInfo
        }

        fun parsePackageName(content: String): String? {
            // Takes the first package="..." attribute anywhere in the text, without parsing the
            // XML; an empty value does not match, so it yields null.
            val pattern = Pattern.compile("package=\"([^\"]+)\"")
            val matcher = pattern.matcher(content)
            if (matcher.find()) {
                return matcher.group(1)
            }
            return null
        }

        private fun findAndroidTestProcessName(moduleDef: BlueprintModuleDef): String? {
            // The manifest path is resolved relative to the Blueprint file's directory and
            // defaults to AndroidManifest.xml beside it.
            val manifestPath = moduleDef.map.getValueExpr("manifest")?.unquotedText ?: "AndroidManifest.xml"
            val bpFileDir = moduleDef.containingFile?.virtualFile?.parent ?: return null
            val manifestFile = bpFileDir.findFileByRelativePath(manifestPath)

            if (manifestFile != null && manifestFile.exists()) {
                val manifestContent = VfsUtilCore.loadText(manifestFile)
                return parsePackageName(manifestContent)
            }
            return null
        }
    }
}
