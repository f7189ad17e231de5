package com.android.altlang.dap.targets

import com.android.altlang.dap.core.adapter.DapProcessRef
import com.android.altlang.dap.core.symbols.DapImageRef

/**
 * A request to find targets. Exactly one of [process] / [image] is the subject; [loadedBy] is
 * context for an [image] subject, never a standalone subject.
 *
 * These rules are checked in the constructor.
 */
data class DapIdentifyQuery(
    val process: DapProcessRef? = null,
    val image: DapImageRef? = null,
    val loadedBy: DapProcessRef? = null,
    val kinds: Set<DapTargetKind>? = null,
    val launchContext: Any? = null,
) {
    init {
        // Setting both process and image fails, and so does setting neither.
        val subjects = listOfNotNull(process, image).size
        require(subjects == 1) {
            "DapIdentifyQuery requires exactly one subject (process or image), got $subjects: $this"
        }
        // loadedBy with only a process subject is rejected.
        require(loadedBy == null || image != null) {
            "loadedBy is context for an image subject and requires image != null: $this"
        }
        // An empty set would match no kind; null means any kind.
        require(kinds == null || kinds.isNotEmpty()) {
            "kinds must be null (any kind) or non-empty"
        }
    }
}
