package com.android.altlang.soong.psi.ext

import com.android.altlang.soong.psi.BlueprintEntry
import com.android.altlang.soong.psi.BlueprintFile
import com.android.altlang.soong.psi.BlueprintLicenseDef
import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.altlang.soong.psi.BlueprintPackageDef
import com.intellij.openapi.util.Key
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import java.io.File

/** Get a PsiElement's text without its quotes if they are present. */
val PsiElement.unquotedText: String
    get() = text.trim('"')

/** Determines if this element contains a reference based on the provided reference parsers.
 *
 * A reference may be contained by an ancestor, it will look up the tree until it finds
 * reference providers and then return the references.
 *
 * @return the found references of this entire element
 * */
fun PsiElement.findReferences(): Array<PsiReference>{
    // Only elements whose text range equals this one can supply references. Wider ancestors always
    // map to null, so the lowest same-span element with provider references wins.
    val result:Array<PsiReference>? = findUpNotNull(false) {
                // if the ancestors have the same text range, they are consered the same element
                if (it.textRange != this.textRange) {
                    null
                } else {
                    val refs = ReferenceProvidersRegistry.getReferencesFromProviders(it)
                    if (refs.isEmpty()) null else refs
                }
            }
    // The result is never null. No references gives an empty array.
    return result ?: emptyArray()
}

/** Traverses up the PSI tree starting at {@code this} until {@code mapping} returns a
 * non-null value.
 *
 * @param startWithParent controls if step 0 is this or {@code parent}
 * @param mapping function to get a T or null by mapping a PsiElement
 * @return either null or the first non-null value returned by {@code mapping}
 * */
fun <T> PsiElement.findUpNotNull(startWithParent: Boolean = true, mapping: (PsiElement) -> T?): T? {
    // It starts at the parent by default, so callers wanting this element included must check it
    // themselves or pass false.
    var current:PsiElement? = if (startWithParent) this.parent else this
    while (current != null) {
        val result = mapping.invoke(current)
        if (result != null) {
            return result
        }
        current = current.parent
    }
    return null
}

inline fun <reified T: PsiElement> PsiElement.findUp(): T? {
    return findUpNotNull { it as? T }
}

/**
 * Finds a (globally unique) module reference e.g "//<folder>:<name> ([<Android.bp filename>])"
 *
 * Looks for this or any ancestor to find data necessary to construct the module reference.
 * If no information can be resolved to build the canonical module reference, null will be returned.
 *
 * @return null if nodes needed for building the module reference were not found.  Else the string
 * module reference.
 * */
fun PsiElement.soongCanonicalModuleReference(): String? {
    return CachedValuesManager.getCachedValue(this, SOONG_CANONICAL_MODULE_REF_KEY) {
        // This is checked directly because findUpNotNull skips this element by default.
        val blueprint = this as? BlueprintFile
                ?: findUpNotNull { it as? BlueprintFile }

        val moduleDefName = (this as? BlueprintModuleDef)?.nameValue
                ?: findUpNotNull { it as? BlueprintModuleDef }?.nameValue

        val workspaceRoot = blueprint?.workspaceRoot()

        // The result is null outside a file, outside a named module definition, or when no root
        // resolves.
        val result = if (blueprint == null || moduleDefName == null || workspaceRoot == null) {
            null
        } else {
            val blueprintFile = File(blueprint.virtualFile.path)
            // For example, with root /ws, /ws/a/b/Android.bp and module foo give "//a/b:foo", and
            // /ws/a/b/x.bp gives "//a/b:foo (x.bp)".
            val bpRelative = blueprintFile.relativeTo(File(workspaceRoot.path))
            val bpName = bpRelative.name
            // A blueprint at the workspace root has no parent directory
            val bpFolder = bpRelative.parent ?: ""
            val bpNameForRef = if (bpName == "Android.bp") "" else " ($bpName)"
            "//$bpFolder:$moduleDefName$bpNameForRef"
        }

        CachedValueProvider.Result.create(result, this)
    }
}

val PsiElement.structuralParent: NavigatablePsiElement?
    get() {
        // This starts at the parent, so the element itself is never returned. Top-level
        // definitions get null because BlueprintFile is not matched.
        var current: PsiElement? = this.parent
        while (current != null) {
            when (current) {
                is BlueprintEntry,
                is BlueprintModuleDef,
                is BlueprintPackageDef,
                is BlueprintLicenseDef -> return current as NavigatablePsiElement
            }
            current = current.parent
        }
        return null
    }

val NavigatablePsiElement.structuralChildren: List<NavigatablePsiElement>
    get() {
        // Any other type throws IllegalStateException. Definitions delegate to their map's
        // children.
        return when (this) {
            is BlueprintFile -> this.structuralChildren
            is BlueprintModuleDef -> this.map.structuralChildren
            is BlueprintPackageDef -> this.map.structuralChildren
            is BlueprintLicenseDef -> this.map.structuralChildren
            is BlueprintEntry -> (this as BlueprintEntry).structuralChildren
            else -> error("Unexpected type")
        }
    }

private val SOONG_CANONICAL_MODULE_REF_KEY = Key.create<CachedValue<String>>(
        "SOONG_CANONICAL_MODULE_REF_KEY")
