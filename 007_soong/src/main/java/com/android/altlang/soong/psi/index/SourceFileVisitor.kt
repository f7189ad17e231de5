/*
 * Walks Blueprint string expressions and, for each one that unquoteIfSource accepts, records the
 * expression's text offset under its base directory resolved against parentPath, collecting into
 * the caller's shared map.
 */
package com.android.altlang.soong.psi.index

import com.android.altlang.soong.psi.BlueprintStringExpr
import com.android.altlang.soong.psi.BlueprintVisitor
import com.android.altlang.soong.psi.ext.unquoteIfSource
import java.nio.file.Path

internal class SourceFileVisitor(val parentPath: String, val map: MutableMap<String, MutableSet<Int>>) : BlueprintVisitor<Unit>() {
    override fun visitStringExpr(o: BlueprintStringExpr) {
        o.unquoteIfSource?.let {
            // Dropping a leading "./" keeps it out of the resolved path and the map key.
            val cleanSrc = it.removePrefix("./")
            val baseDir = BlueprintSrcsFileBasedIndexer.Util.getBaseDir(cleanSrc)
            val fullPath = Path.of(parentPath).resolve(baseDir).toString()
            // A set per path means revisiting an expression adds no duplicate offset.
            val offsets = map.getOrPut(fullPath) { mutableSetOf() }
            offsets.add(o.textOffset)
        }
        return super.visitStringExpr(o)
    }
}
